// Stands in for: Cloudinary's upload API (api.cloudinary.com/v1_1/<cloud>/<type>/upload, used by the
// cloudinary-android uploader) and its delivery URLs, plus the file URLs of the app's own hosts
// (announcement attachments): every stored file is served back at /_stub/files/<id>/... on any stub host.
package stub;

import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stub.Router.Request;
import stub.Router.Response;

/** Upload (multipart, kept in the {@link Store}) and download of stored files. */
public final class CloudinaryApi {
    static final String HOST = "api.cloudinary.com";

    private CloudinaryApi() {
    }

    public static void register(Router router, Store store) {
        // Multipart form: "file" (a file part, or a data: URI), upload_preset, timestamp, ... Any
        // preset is accepted. 200: the fields of a Cloudinary upload result; url and secure_url point
        // back at this stub (both https: nothing listens on port 80).
        router.add("POST", "/v1_1/{cloud}/{type}/upload", req -> {
            Map<String, Part> parts = multipart(req);
            Part file = parts.get("file");
            byte[] bytes = null;
            String name = null;
            String contentType = null;
            if (file != null && file.filename != null) {
                bytes = file.bytes;
                name = file.filename;
                // the uploader sends application/octet-stream for every file: guess from the name then
                contentType = file.contentType == null || file.contentType.startsWith("application/octet-stream") ? null : file.contentType;
            } else if (file != null) {
                // Only a base64 data: URI is accepted as a text "file" field, whereas Cloudinary
                // also fetches a remote http(s) URL given there; anything else leaves bytes null
                // and gets the 400 below.
                Matcher m = Pattern.compile("(?s)data:([^;]*);base64,(.*)").matcher(file.text());
                if (m.matches()) {
                    contentType = m.group(1).isEmpty() ? null : m.group(1);
                    bytes = Base64.getMimeDecoder().decode(m.group(2));
                    name = "file";
                }
            }
            if (bytes == null) {
                return Response.status(400, error("Missing required parameter - file"));
            }
            String ext = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT) : "";
            String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
            Store.StoredFile stored = store.putFile(ext.isEmpty() ? base : base + "." + ext, contentType, bytes);
            String type = req.pathParam("type");
            if ("auto".equals(type)) {
                type = stored.contentType.startsWith("image/") ? "image" : stored.contentType.startsWith("video/") ? "video" : "raw";
            }
            long version = Instant.now().getEpochSecond();
            // Unlike Cloudinary's delivery path (/<cloud>/<resource
            // type>/upload/v<version>/<public_id>.<ext>), this path leaves out the cloud name and
            // resource type, and the stored id stands in both as the folder and as the public_id.
            String path = "/_stub/files/" + stored.id + "/upload/v" + version + "/" + stored.id + (ext.isEmpty() ? "" : "." + ext);
            JsonObject out = new JsonObject();
            out.addProperty("public_id", stored.id);
            out.addProperty("version", version);
            // The signature is made with a fixed key here, while Cloudinary signs the result with
            // the account's API secret, so it will not check out against a real secret.
            out.addProperty("signature", PusherStub.sign("cloudinary-stub", stored.id + version));
            out.addProperty("format", ext);
            out.addProperty("resource_type", type);
            out.addProperty("created_at", Instant.now().toString());
            out.addProperty("bytes", bytes.length);
            out.addProperty("type", "upload");
            out.addProperty("url", "https://" + HOST + path);
            out.addProperty("secure_url", "https://" + HOST + path);
            out.addProperty("original_filename", base);
            return Response.json(out);
        });

        // GET https://<any stub host>/_stub/files/<id>[/<anything>]: the stored bytes (404 if unknown).
        router.add("GET", "/_stub/files/{id}/{rest*}", req -> serve(store, req));
    }

    private static Response serve(Store store, Request req) {
        Store.StoredFile f = store.file(req.pathParam("id"));
        if (f == null) {
            return Response.status(404, Response.message(404, "No such file"));
        }
        Response res = Response.bytes(f.contentType, f.bytes);
        res.headers.put("Content-Disposition", "inline; filename=\"" + f.name.replace("\"", "") + "\"");
        return res;
    }

    private static JsonObject error(String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("message", message);
        JsonObject out = new JsonObject();
        out.add("error", inner);
        return out;
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        String filename;
        String contentType;
        byte[] bytes;

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** The parts of a multipart/form-data body by field name (the last wins). */
    static Map<String, Part> multipart(Request req) {
        Map<String, Part> parts = new LinkedHashMap<>();
        String type = req.header("Content-Type");
        Matcher bm = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (bm == null || !bm.find()) {
            req.form().forEach((k, v) -> {
                Part p = new Part();
                p.bytes = v.getBytes(StandardCharsets.UTF_8);
                parts.put(k, p);
            });
            return parts;
        }
        byte[] body = req.body;
        byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> starts = new ArrayList<>();
        for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) {
            starts.add(i);
        }
        for (int k = 0; k + 1 < starts.size(); k++) {
            int from = starts.get(k) + delimiter.length + 2; // past the CRLF after the delimiter
            int to = starts.get(k + 1) - 2; // before the CRLF ahead of the next delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            if (headerEnd < 0 || headerEnd > to) {
                continue;
            }
            String headers = new String(body, from, headerEnd - from, StandardCharsets.UTF_8);
            Part p = new Part();
            String name = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase(java.util.Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(line);
                    name = n.find() ? n.group(1) : null;
                    Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(line);
                    p.filename = f.find() ? f.group(1) : null;
                } else if (lower.startsWith("content-type:")) {
                    p.contentType = line.substring("content-type:".length()).trim();
                }
            }
            p.bytes = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, to));
            if (name != null) {
                parts.put(name, p);
            }
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
