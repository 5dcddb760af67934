// Stands in for: nothing of the product. Runs the stub servers from a shell (stubs/server/run.sh),
// for manual runs of the app or curl checks.
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StubServers.startOnce();
        System.out.println("REST stub on " + System.getProperty("stub.rest.host", "127.0.0.1") + ":"
                + Integer.getInteger("stub.rest.port", 443) + ", Pusher stub on "
                + StubServers.pusher().getAddress() + " (key " + StubServers.PUSHER_KEY + ")");
        System.out.println("Seed accounts (account_type 1 student, 2 parent):");
        synchronized (StubServers.store()) {
            for (JsonElement e : StubServers.store().section("accounts")) {
                JsonObject a = e.getAsJsonObject();
                System.out.println("  " + a.get("userId") + " type " + a.get("account_type") + " " + Store.phoneOf(a)
                        + " " + a.get("email").getAsString() + " / " + a.get("password").getAsString() + "  " + a.get("name").getAsString());
            }
        }
        System.out.println("Ctrl-C stops");
        Thread.currentThread().join();
    }
}
