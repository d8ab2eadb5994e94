package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taobao.accs.ACCSClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Backend stand-in, private messages (the IM side of ACCS plus its REST calls). It is the app's
 * ACCS transport: it takes the app's RequestMessage JSON ({header{cmd,id,token},body}), answers
 * with a ResponseMessage ({header{cmd,id,code,msg},body}) and pushes newMsgEvent,
 * sessionUpdateEvent and logoutEvent to the other user. The app on this machine gets its pushes
 * through ACCSClient.deliverData; another user's client (BackendClient) sends through
 * POST /accs/v1/send and collects its pushes from GET /accs/v1/pushes.
 * A message is kept once ({msgId, clientMsgId, chatType, sender, to, msgType, msgContent,
 * createTime}); each side sees it with receiver = the other party, which is how the app keys its
 * sessions. msgIds only grow, and they are the sync positions (seqId) the app keeps.
 */
public final class Im {
    private final BackendServer s;
    private final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    /* "owner:partner" → last msgId the owner has read */
    private final Map<String, Long> lastRead = new ConcurrentHashMap<>();
    /* "owner:partner" → msgIds up to this one are gone from the owner's session (deleted) */
    private final Map<String, Long> deletedUpTo = new ConcurrentHashMap<>();
    /** voice messages their addressee has played */
    private final Set<Long> played = ConcurrentHashMap.newKeySet();
    /** userId → users they have blacklisted */
    public final Map<Long, Set<Long>> blacklists = new ConcurrentHashMap<>();
    /** userId → contacts they have removed (unsubscribe) */
    public final Map<Long, Set<Long>> removedContacts = new ConcurrentHashMap<>();
    /** workgroupId → member userIds */
    public final Map<Long, Set<Long>> workgroups = new ConcurrentHashMap<>();
    /** userId → the seqIds of their syncMsg requests, in order */
    public final Map<Long, List<Long>> syncRequests = new ConcurrentHashMap<>();
    /* userId → device ("app" or "client") of its latest bind */
    private final Map<Long, String> devices = new ConcurrentHashMap<>();
    /* pushes waiting for users whose client is not the app */
    private final Map<Long, List<JsonObject>> inboxes = new ConcurrentHashMap<>();
    private volatile long appUser;
    private volatile String appServiceId;

    private Im(BackendServer s) {
        this.s = s;
    }

    static void install(BackendServer s) {
        Im im = new Im(s);
        s.im = im;
        ACCSClient.setTransport(new ACCSClient.Transport() {
            @Override
            public void send(String serviceId, String userId, String dataId, byte[] data) {
                JsonObject request = s.gson.fromJson(new String(data, StandardCharsets.UTF_8), JsonObject.class);
                im.appServiceId = serviceId;
                im.appUser = userId == null ? 0 : Long.parseLong(userId);
                im.toApp(im.handle(request, "app"));
            }

            @Override
            public void unbound(String userId) {
                im.appUser = 0;
            }
        });
        s.route("POST", "/accs/v1/send", call -> {
            call.requireUser();
            return im.handle(s.gson.fromJson(call.get("data"), JsonObject.class), "client");
        });
        s.route("GET", "/accs/v1/pushes", call -> {
            long me = call.requireUser().get("userId").getAsLong();
            List<JsonObject> inbox = im.inboxes.remove(me);
            JsonArray out = new JsonArray();
            if (inbox != null) {
                inbox.forEach(out::add);
            }
            return out;
        });
        s.route("GET", "/api/im/v1/loadHistoryChatMsg", call -> {
            long me = call.requireUser().get("userId").getAsLong();
            long partner = Long.parseLong(call.get("receiver"));
            long before = Long.parseLong(call.get("msgId"));
            int size = call.getInt("size", 40);
            List<JsonObject> older = im.conversation(me, partner).stream()
                    .filter(m -> m.get("msgId").getAsLong() < before).collect(Collectors.toList());
            JsonArray list = new JsonArray();
            older.subList(Math.max(0, older.size() - size), older.size()).forEach(m -> list.add(im.view(m, me)));
            JsonObject data = new JsonObject();
            data.add("msgList", list);
            return data;
        });
        s.route("POST", "/api/userBlacklist/v1/isUserBlacklisted", call -> {
            long me = call.requireUser().get("userId").getAsLong();
            JsonObject data = new JsonObject();
            data.addProperty("isBlacklisted", im.blacklists.getOrDefault(me, Set.of()).contains(Long.parseLong(call.get("contactId"))));
            return data;
        });
        s.route("POST", "/api/userBlacklist/v1/addUserBlacklist", call -> {
            long me = call.requireUser().get("userId").getAsLong();
            im.blacklists.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet()).add(im.contact(call));
            return null;
        });
        s.route("POST", "/api/userBlacklist/v1/deleteUserBlacklist", call -> {
            long me = call.requireUser().get("userId").getAsLong();
            im.blacklists.getOrDefault(me, ConcurrentHashMap.newKeySet()).remove(im.contact(call));
            return null;
        });
        s.route("POST", "/api/im/v1/deleteSession", call -> {
            long me = call.requireUser().get("userId").getAsLong();
            im.deleteSession(me, Long.parseLong(call.get("receiver")));
            return null;
        });
        s.route("POST", "/api/im/v1/unsubscribe", call -> {
            long me = call.requireUser().get("userId").getAsLong();
            long contact = im.contact(call);
            im.removedContacts.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet()).add(contact);
            im.deleteSession(me, contact);
            return null;
        });
    }

    private long contact(BackendServer.Call call) {
        long id = Long.parseLong(call.get("contactId"));
        if (!s.users.containsKey(id)) {
            throw new BackendServer.ApiError(404, "no such user");
        }
        return id;
    }

    /** The sessions the user has: the partners of their messages not deleted, newest first. */
    public List<Long> sessions(long user) {
        List<Long> partners = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            JsonObject m = messages.get(i);
            long partner = partner(m, user);
            if (partner != 0 && !partners.contains(partner) && visible(m, user)) {
                partners.add(partner);
            }
        }
        return partners;
    }

    /** The messages between the user and the partner that the user still has, oldest first. */
    public List<JsonObject> conversation(long user, long partner) {
        return messages.stream().filter(m -> partner(m, user) == partner && visible(m, user)).collect(Collectors.toList());
    }

    public int unread(long user, long partner) {
        long read = lastRead.getOrDefault(user + ":" + partner, 0L);
        return (int) conversation(user, partner).stream().filter(m -> m.get("sender").getAsLong() == partner
                && m.get("msgId").getAsLong() > read && m.get("msgType").getAsInt() <= 5).count();
    }

    private void deleteSession(long user, long partner) {
        long last = messages.isEmpty() ? 0 : messages.get(messages.size() - 1).get("msgId").getAsLong();
        deletedUpTo.put(user + ":" + partner, last);
    }

    private static long partner(JsonObject m, long user) {
        long sender = m.get("sender").getAsLong();
        long to = m.get("to").getAsLong();
        return sender == user ? to : to == user ? sender : 0;
    }

    private boolean visible(JsonObject m, long user) {
        return m.get("msgId").getAsLong() > deletedUpTo.getOrDefault(user + ":" + partner(m, user), 0L);
    }

    /** The message as the user's app sees it: receiver is the other party; unplayed voice is unread. */
    private JsonObject view(JsonObject m, long user) {
        JsonObject out = m.deepCopy();
        out.remove("to");
        out.addProperty("receiver", partner(m, user));
        boolean unplayed = m.get("msgType").getAsInt() == 4 && m.get("to").getAsLong() == user
                && !played.contains(m.get("msgId").getAsLong());
        out.addProperty("state", unplayed ? 1 : 2);
        return out;
    }

    private JsonObject session(long user, long partner) {
        JsonObject session = new JsonObject();
        session.addProperty("chatType", 1);
        session.addProperty("receiver", partner);
        JsonObject other = s.users.get(partner);
        if (other != null) {
            session.add("name", other.get("nickName"));
            session.add("icon", other.get("avatarUrl"));
        }
        session.addProperty("unreadMsgCount", unread(user, partner));
        return session;
    }

    /** Handles one RequestMessage from a device; returns its ResponseMessage. */
    synchronized JsonObject handle(JsonObject request, String device) {
        JsonObject header = request.getAsJsonObject("header");
        String cmd = header.get("cmd").getAsString();
        String id = header.get("id").getAsString();
        JsonElement token = header.get("token");
        Long me = token == null || token.isJsonNull() ? null : s.sessions.get(token.getAsString());
        if (me == null) {
            return response(cmd + "Resp", id, 401, "not logged in", new JsonObject());
        }
        JsonObject body = request.has("body") && request.get("body").isJsonObject() ? request.getAsJsonObject("body") : new JsonObject();
        JsonObject out = new JsonObject();
        switch (cmd) {
            case "bind": {
                String before = devices.put(me, device);
                out.addProperty("hasChangedDevice", before != null && !before.equals(device));
                if ("client".equals(device) && appUser == me) {
                    JsonObject logout = new JsonObject();
                    logout.addProperty("result", 3);
                    logout.addProperty("userId", me);
                    toApp(response("logoutEvent", UUID.randomUUID().toString(), 200, "ok", logout));
                    appUser = 0;
                }
                break;
            }
            case "sendMsg": {
                long to = body.get("receiver").getAsLong();
                if (!s.users.containsKey(to)) {
                    return response("sendMsgResp", id, 40404, "no such session", out);
                }
                if (blacklists.getOrDefault(to, Set.of()).contains(me)) {
                    return response("sendMsgResp", id, 40401, "you are on the receiver's blacklist", out);
                }
                boolean newSession = sessions(to).stream().noneMatch(p -> p == me);
                JsonObject m = new JsonObject();
                m.addProperty("msgId", s.nextId());
                m.add("clientMsgId", body.get("clientMsgId"));
                m.addProperty("chatType", body.has("chatType") ? body.get("chatType").getAsInt() : 1);
                m.addProperty("sender", me);
                m.addProperty("to", to);
                m.addProperty("msgType", body.has("msgType") ? body.get("msgType").getAsInt() : 1);
                m.add("msgContent", body.get("msgContent"));
                m.addProperty("createTime", System.currentTimeMillis());
                messages.add(m);
                out.add("msgId", m.get("msgId"));
                out.add("createTime", m.get("createTime"));
                JsonElement content = m.get("msgContent");
                if (content != null && content.isJsonObject() && content.getAsJsonObject().has("url")) {
                    out.add("url", content.getAsJsonObject().get("url"));
                }
                if (newSession) {
                    JsonObject sess = new JsonObject();
                    sess.addProperty("chatType", 1);
                    sess.addProperty("receiver", me);
                    push(to, response("sessionUpdateEvent", UUID.randomUUID().toString(), 200, "ok", sess));
                }
                JsonObject event = new JsonObject();
                JsonArray list = new JsonArray();
                list.add(view(m, to));
                event.add("msgList", list);
                push(to, response("newMsgEvent", UUID.randomUUID().toString(), 200, "ok", event));
                break;
            }
            case "syncMsg": {
                long seqId = body.has("seqId") ? body.get("seqId").getAsLong() : 0;
                syncRequests.computeIfAbsent(me, k -> new CopyOnWriteArrayList<>()).add(seqId);
                long newest = messages.isEmpty() ? 0 : messages.get(messages.size() - 1).get("msgId").getAsLong();
                if (seqId == 0) {
                    out.addProperty("syncType", 1);
                    JsonArray sessionList = new JsonArray();
                    for (long partner : sessions(me)) {
                        JsonObject session = session(me, partner);
                        JsonArray list = new JsonArray();
                        List<JsonObject> talk = conversation(me, partner);
                        talk.subList(Math.max(0, talk.size() - 20), talk.size()).forEach(m -> list.add(view(m, me)));
                        session.add("msgList", list);
                        sessionList.add(session);
                    }
                    out.add("sessionList", sessionList);
                    out.addProperty("seqId", newest);
                } else {
                    out.addProperty("syncType", 2);
                    JsonArray list = new JsonArray();
                    long last = seqId;
                    for (JsonObject m : messages) {
                        if (m.get("msgId").getAsLong() > seqId && partner(m, me) != 0 && visible(m, me)) {
                            list.add(view(m, me));
                            last = m.get("msgId").getAsLong();
                        }
                    }
                    out.add("msgList", list);
                    out.addProperty("seqId", last);
                }
                break;
            }
            case "querySession":
                out = session(me, body.get("receiver").getAsLong());
                break;
            case "setLastReadMsg": {
                long partner = body.get("receiver").getAsLong();
                lastRead.merge(me + ":" + partner, body.get("msgId").getAsLong(), Math::max);
                break;
            }
            case "updateToRead":
                for (JsonObject m : messages) {
                    if (m.get("msgId").getAsLong() == body.get("msgId").getAsLong() && m.get("to").getAsLong() == me) {
                        played.add(m.get("msgId").getAsLong());
                    }
                }
                break;
            case "joinWorkgroup":
                workgroups.computeIfAbsent(body.get("workgroupId").getAsLong(), k -> ConcurrentHashMap.newKeySet()).add(me);
                break;
            default:
                return response(cmd + "Resp", id, 400, "unknown cmd " + cmd, out);
        }
        return response(cmd + "Resp", id, 200, "ok", out);
    }

    /** The newest msgId, the sync position a full sync hands out now. */
    public long newestMsgId() {
        return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).get("msgId").getAsLong();
    }

    /** Whether a voice message has been played by its addressee. */
    public boolean played(long msgId) {
        return played.contains(msgId);
    }

    /** The messages kept, in the stored form (sender, to, msgId, ...). */
    public List<JsonObject> messages() {
        return new ArrayList<>(messages);
    }

    private static JsonObject response(String cmd, String id, int code, String msg, JsonObject body) {
        JsonObject header = new JsonObject();
        header.addProperty("cmd", cmd);
        header.addProperty("id", id);
        header.addProperty("code", code);
        header.addProperty("msg", msg);
        JsonObject response = new JsonObject();
        response.add("header", header);
        response.add("body", body);
        return response;
    }

    private void push(long user, JsonObject message) {
        if (user == appUser) {
            toApp(message);
        } else {
            inboxes.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>()).add(message);
        }
    }

    private void toApp(JsonObject message) {
        String dataId = message.getAsJsonObject("header").get("id").getAsString();
        ACCSClient.deliverData(appServiceId, String.valueOf(appUser), dataId,
                message.toString().getBytes(StandardCharsets.UTF_8));
    }
}
