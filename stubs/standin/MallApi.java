// Stand-in for the mall server (the app's MallHost, under /mall/): the course list with paging and
// name search, making orders, the payment order string, the order list by status, confirming
// receipt and refund requests. Courses and seed orders come from standin/mall.json on the classpath.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer.Req;
import standin.StandInServer.User;

public class MallApi implements StandInServer.Area {

    /** Every refund request received: itemId, price, reason, description, buyer. */
    public static final List<Map<String, String>> REFUNDS = new ArrayList<>();

    private final Map<Integer, JsonObject> courses = new LinkedHashMap<>();
    private final List<Map<String, Object>> orders = new ArrayList<>();
    private final AtomicInteger nextNo = new AtomicInteger(2000001);
    private final AtomicInteger nextItem = new AtomicInteger(1);
    private StandInServer srv;

    @Override
    public void register(StandInServer srv) {
        this.srv = srv;
        try (InputStream in = MallApi.class.getResourceAsStream("/standin/mall.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement c : seed.getAsJsonArray("courses")) {
                courses.put(c.getAsJsonObject().get("id").getAsInt(), c.getAsJsonObject());
            }
            for (JsonElement e : seed.getAsJsonArray("orders")) {
                JsonObject o = e.getAsJsonObject();
                List<JsonObject> cs = new ArrayList<>();
                for (JsonElement id : o.getAsJsonArray("courses")) cs.add(courses.get(id.getAsInt()));
                newOrder(o.get("OrderNo").getAsString(), o.get("Buyer").getAsLong(), o.get("Status").getAsString(), cs);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        srv.route("/mall/api/pub/resource_course/list", this::list);
        srv.route("/mall/api/usr/makeOrder", this::makeOrder);
        srv.route("/mall/alipayMobile/rsaSign", this::rsaSign);
        srv.route("/mall/api/usr/listorders", this::listOrders);
        srv.route("/mall/api/usr/orders/confirm", this::confirm);
        srv.route("/mall/api/usr/refund", this::refund);
    }

    private static int intParam(Req r, String name, int def) {
        String v = r.param(name);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }

    /** E16: {list, pageSize, pageNo, total} of the category's courses whose title holds name. */
    void list(Req r) throws IOException {
        String category = r.param("category"), name = r.param("name");
        int pageNo = intParam(r, "pageNo", 1), pageSize = intParam(r, "pageSize", 10);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : courses.values()) {
            if (category != null && !category.equals(c.get("category").getAsString())) continue;
            if (name != null && !c.get("title").getAsString().contains(name)) continue;
            found.add(c);
        }
        int from = Math.min(found.size(), Math.max(0, (pageNo - 1) * pageSize));
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("list", found.subList(from, Math.min(found.size(), from + pageSize)));
        page.put("pageSize", pageSize);
        page.put("pageNo", pageNo);
        page.put("total", found.size());
        r.ok(page);
    }

    private User signedIn(Req r) throws IOException {
        User u = srv.userOf(r.token());
        if (u == null) r.fail(301, "登录已失效，请重新登录");
        return u;
    }

    /** E17: one unpaid order per seller of the goods; answers the new order numbers. */
    synchronized void makeOrder(Req r) throws IOException {
        User u = signedIn(r);
        if (u == null) return;
        Map<Integer, List<JsonObject>> bySeller = new LinkedHashMap<>();
        for (JsonElement g : JsonParser.parseString(String.valueOf(r.param("goods"))).getAsJsonArray()) {
            JsonObject c = courses.get(g.getAsJsonObject().get("res_id").getAsInt());
            if (c == null) {
                r.fail(2, "商品不存在");
                return;
            }
            bySeller.computeIfAbsent(c.get("seller").getAsInt(), k -> new ArrayList<>()).add(c);
        }
        if (bySeller.isEmpty()) {
            r.fail(1, "请选择商品");
            return;
        }
        List<String> nos = new ArrayList<>();
        for (List<JsonObject> cs : bySeller.values()) {
            String no = "S" + nextNo.getAndIncrement();
            newOrder(no, u.tid, "UNPAID", cs);
            nos.add(no);
        }
        r.ok(nos);
    }

    private void newOrder(String no, long buyer, String status, List<JsonObject> cs) {
        Map<String, Object> o = new LinkedHashMap<>();
        List<Map<String, Object>> items = new ArrayList<>();
        double total = 0;
        for (JsonObject c : cs) {
            Map<String, Object> it = new LinkedHashMap<>();
            it.put("ItemId", nextItem.getAndIncrement());
            it.put("OrderId", orders.size() + 1);
            it.put("ItemStatus", status);
            it.put("CourseId", c.get("id").getAsInt());
            it.put("CourseName", c.get("title").getAsString());
            it.put("CoursePrice", c.get("price").getAsString());
            it.put("CourseImgs", c.get("imgs").getAsString());
            it.put("SellerName", c.get("s_name").getAsString());
            items.add(it);
            total += c.get("price").getAsDouble();
        }
        o.put("OrderId", String.valueOf(orders.size() + 1));
        o.put("OrderNo", no);
        o.put("Status", status);
        o.put("Buyer", buyer);
        o.put("Seller", cs.get(0).get("seller").getAsInt());
        o.put("SellerName", cs.get(0).get("s_name").getAsString());
        o.put("Price", Math.round(total * 100) / 100.0);
        o.put("CreateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        o.put("Items", items);
        orders.add(o);
    }

    private Map<String, Object> order(String no, User u) {
        for (Map<String, Object> o : orders) {
            if (o.get("OrderNo").equals(no) && ((Number) o.get("Buyer")).longValue() == u.tid) return o;
        }
        return null;
    }

    /** E18: the order string the payment SDK is given for the user's unpaid orders. */
    synchronized void rsaSign(Req r) throws IOException {
        User u = signedIn(r);
        if (u == null) return;
        String nos = String.valueOf(r.param("orderNos"));
        double total = 0;
        for (String no : nos.split(",")) {
            Map<String, Object> o = order(no, u);
            if (o == null || !"UNPAID".equals(o.get("Status"))) {
                r.fail(3, "订单不存在或不是待付款订单");
                return;
            }
            total += ((Number) o.get("Price")).doubleValue();
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 0);
        m.put("msg", "");
        m.put("data", "out_trade_no=\"" + nos + "\"&subject=\"课程订单\"&total_fee=\""
                + String.format("%.2f", total) + "\"&buyer=\"" + u.tid + "\"");
        r.json(m);
    }

    /** E20: the user's orders, all or of one status, with the count of each status. */
    synchronized void listOrders(Req r) throws IOException {
        User u = signedIn(r);
        if (u == null) return;
        String status = r.param("orderStatus");
        List<Map<String, Object>> mine = new ArrayList<>();
        int unpaid = 0, dispatch = 0;
        for (Map<String, Object> o : orders) {
            if (((Number) o.get("Buyer")).longValue() != u.tid) continue;
            if ("UNPAID".equals(o.get("Status"))) unpaid++;
            if ("DISPATCH".equals(o.get("Status"))) dispatch++;
            if (status == null || status.isEmpty() || status.equals(o.get("Status"))) mine.add(o);
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("pageSize", mine.size());
        page.put("pageNo", 1);
        page.put("total", mine.size());
        page.put("unpaid", unpaid);
        page.put("dispatch", dispatch);
        page.put("data", mine);
        r.ok(page);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> itemOf(String itemId, User u, Map<String, Object>[] orderOut) {
        for (Map<String, Object> o : orders) {
            if (((Number) o.get("Buyer")).longValue() != u.tid) continue;
            for (Map<String, Object> it : (List<Map<String, Object>>) o.get("Items")) {
                if (String.valueOf(it.get("ItemId")).equals(itemId)) {
                    orderOut[0] = o;
                    return it;
                }
            }
        }
        return null;
    }

    /** E19: the dispatched orders holding these items are received: they become SUCCESS. */
    @SuppressWarnings("unchecked")
    synchronized void confirm(Req r) throws IOException {
        User u = signedIn(r);
        if (u == null) return;
        List<Map<String, Object>> toConfirm = new ArrayList<>();
        for (String id : String.valueOf(r.param("itemIds")).split(",")) {
            Map<String, Object>[] o = new Map[1];
            if (itemOf(id, u, o) == null || !"DISPATCH".equals(o[0].get("Status"))) {
                r.fail(4, "订单不是待收货状态");
                return;
            }
            toConfirm.add(o[0]);
        }
        for (Map<String, Object> o : toConfirm) {
            o.put("Status", "SUCCESS");
            for (Map<String, Object> it : (List<Map<String, Object>>) o.get("Items")) it.put("ItemStatus", "SUCCESS");
        }
        r.ok(null);
    }

    /** E21: records a refund request for one item of a paid order, at most the item's price. */
    @SuppressWarnings("unchecked")
    synchronized void refund(Req r) throws IOException {
        User u = signedIn(r);
        if (u == null) return;
        Map<String, Object>[] o = new Map[1];
        Map<String, Object> it = itemOf(r.param("itemId"), u, o);
        if (it == null || "UNPAID".equals(o[0].get("Status"))) {
            r.fail(5, "该商品不能退款");
            return;
        }
        double price = Double.parseDouble(String.valueOf(r.param("price")));
        if (price <= 0 || price > Double.parseDouble((String) it.get("CoursePrice"))) {
            r.fail(6, "退款金额不正确");
            return;
        }
        Map<String, String> req = new LinkedHashMap<>();
        req.put("itemId", r.param("itemId"));
        req.put("price", r.param("price"));
        req.put("reason", r.param("reason"));
        req.put("description", r.param("description"));
        req.put("buyer", String.valueOf(u.tid));
        REFUNDS.add(req);
        it.put("ItemStatus", "REFUNDING");
        r.ok(null);
    }
}
