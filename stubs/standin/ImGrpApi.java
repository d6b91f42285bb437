// Stand-in for the IM server's group info (get-grp-info under /im/): the members of a group that
// add-chat-grp made or stubs/standin/groups.json seeds, each with the role its SSO ROLE attribute
// gives (teacher GUIDE, admin ANSWER, else MEMBER), and a seeded group's course in ext.
package standin;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Req;
import standin.StandInServer.User;

public class ImGrpApi implements StandInServer.Area {
	/** The seeded course groups: id, members (tids) and course. */
	static final List<Map<String, Object>> SEED;

	static {
		try (InputStream in = ImGrpApi.class.getResourceAsStream("/standin/groups.json")) {
			SEED = StandInServer.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
					new TypeToken<List<Map<String, Object>>>() { }.getType());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void register(StandInServer srv) {
		srv.route("/im/get-grp-info", this::grpInfo);
	}

	void grpInfo(Req r) throws IOException {
		ImServer im = ImServer.get();
		List<Long> ms = r.param("r") == null ? null : im.groups.get(r.param("r"));
		if (ms == null) {
			r.fail(2, "no such group: " + r.param("r"));
			return;
		}
		List<Object> users = new ArrayList<>();
		for (Long tid : ms) {
			User u = im.byTid(tid);
			String role = "teacher".equals(u.role()) ? "GUIDE" : "admin".equals(u.role()) ? "ANSWER" : "MEMBER";
			users.add(ImServer.map("uuid", ImServer.id(u), "name", ImServer.alias(u), "img", null, "role", role));
		}
		Map<String, Object> g = new LinkedHashMap<>();
		Map<String, Object> ext = new LinkedHashMap<>();
		for (Map<String, Object> sg : SEED) {
			if (sg.get("id").equals(r.param("r"))) ext.put("course", sg.get("course"));
		}
		g.put("ext", ext);
		g.put("users", users);
		r.ok(g);
	}
}
