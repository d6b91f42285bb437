// Stand-in for the app's download server: the version file (E1) that the start checks, seeded
// from standin/version.json (the manifest's version); a POST with new values publishes a release.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import standin.StandInServer.Req;

public class VersionApi implements StandInServer.Area {

    private JsonObject version;

    @Override
    public void register(StandInServer srv) {
        try (Reader in = new InputStreamReader(VersionApi.class.getResourceAsStream("/standin/version.json"),
                StandardCharsets.UTF_8)) {
            version = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        srv.route("/dl/prta/update.json", this::update);
    }

    /** GET: the version file; POST versionCode, versionName, download: publishes a new one. */
    synchronized void update(Req r) throws IOException {
        if ("POST".equals(r.ex.getRequestMethod())) {
            JsonObject v = new JsonObject();
            v.addProperty("versionCode", Integer.parseInt(r.param("versionCode")));
            v.addProperty("versionName", r.param("versionName"));
            v.addProperty("download", r.param("download") != null ? r.param("download") : version.get("download").getAsString());
            version = v;
        }
        r.json(version);
    }
}
