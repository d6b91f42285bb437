// Stand-in for the IM server's group info (get-grp-info under /im/): the members of a group that
// add-chat-grp made, each with the role its SSO ROLE attribute gives (teacher GUIDE, admin ANSWER,
// else MEMBER). The groups carry no course, so ext has none.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Req;
import standin.StandInServer.User;

public class ImGrpApi implements StandInServer.Area {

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
		g.put("ext", new LinkedHashMap<>());
		g.put("users", users);
		r.ok(g);
	}
}
