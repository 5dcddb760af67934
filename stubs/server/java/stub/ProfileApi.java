// Stands in for: the back end's profile endpoints, Apis.student_profile (GET https://api.tutorapp.example/v2/profile,
// read by BatchesFragment for the Batches tab's header) and student/ and parent/profileUpdate (EditProfileActivity).
// The profile lives in the account record of the Store, so a profile update that writes those keys
// changes what student_profile returns.
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stub.Router.Response;

/** Profile routes. */
public final class ProfileApi {
    private ProfileApi() {
    }

    /** The account keys that make up the profile (Profile.COLUMN names). */
    static final String[] PROFILE_KEYS = {"name", "email", "mobile", "imgUrl", "address", "class", "school"};

    public static void register(Router router, Store store) {
        // GET /v2/profile -> {"code":200,"data":{name, email, mobile, imgUrl, address, class, school}}
        // (all Strings; a key the account lacks is sent as "").
        router.authed("GET", "/v2/profile", (req, account) -> {
            return Response.ok("Profile", profileOf(account));
        });

        // POST /v2/student/profileUpdate {name, class, school, imgUrl (optional)} and
        // POST /v2/parent/profileUpdate {name, imgUrl (optional)} (EditProfileActivity.saveUserApi):
        // writes the sent keys into the account -> {"code":200,"message","data":<the new profile>};
        // an empty name: code 400; the other account type's route: code 403.
        String[][] updates = {{"student", "1", "name", "class", "school", "imgUrl"}, {"parent", "2", "name", "imgUrl"}};
        for (String[] update : updates) {
            router.authed("POST", "/v2/" + update[0] + "/profileUpdate", (req, account) -> {
                if (!update[1].equals(account.get("account_type").getAsString())) {
                    return Response.json(403, "Not a " + update[0] + " account");
                }
                if (AccountApi.isBlank(req.field("name"))) {
                    return Response.json(400, "Name is required");
                }
                for (int i = 2; i < update.length; i++) {
                    if (req.field(update[i]) != null) {
                        account.addProperty(update[i], req.field(update[i]).trim());
                    }
                }
                return Response.ok("Profile updated", profileOf(account));
            });
        }
    }

    static JsonObject profileOf(JsonObject account) {
        JsonObject data = new JsonObject();
        for (String key : PROFILE_KEYS) {
            JsonElement v = account.get(key);
            data.addProperty(key, v == null || v.isJsonNull() ? "" : v.getAsString());
        }
        return data;
    }
}
