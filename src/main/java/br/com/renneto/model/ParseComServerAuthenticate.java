/*
 * Talks to the report server over HTTP and keeps no state between calls. Each request method
 * builds an URL-encoded body with form, or reads a file or bitmap into raw bytes, and hands it to
 * post, which turns the answer into text. The download methods fetch bytes with download, turn
 * them into a Bitmap with decode when an image is wanted, and store the result on the given Relato
 * or User. The server's address is looked up again on each request. Every call blocks, so it
 * belongs on a background thread such as LoginFragment's task.
 */
package br.com.renneto.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the project's server. Its address is the system property relatos.server, and the
 * Facebook picture server's is relatos.facebook. Every call answers the server's text, or the
 * error's text when the server can't be reached; downloads put the bytes on the Relato or the
 * bitmap on the User and answer "OK".
 */
public class ParseComServerAuthenticate {

    private static String server() {
        return System.getProperty("relatos.server", "http://localhost:8080");
    }

    private static String facebook() {
        return System.getProperty("relatos.facebook", server() + "/facebook");
    }

    /**
     * Answers the token, or null when the server refuses the e-mail and password.
     */
    public static String sendPostSignIn(String email, String password) {
        return sendPostSignIn(email, password, null);
    }

    /**
     * As above; a given user also gets the name, phone and avatar URL that the server keeps.
     */
    public static String sendPostSignIn(String email, String password, User user) {
        // The body reads like email=a%40b.com&senha=x. The answer is then parsed whether it is the
        // server's JSON or an error's text from post.
        String resp = post("/signin", form("email", email, "senha", password));
        try {
            JSONObject obj = new JSONObject(resp);
            // The profile fields are copied before the token is read, so an answer that has them
            // but lacks the token key still updates the user while the method returns null.
            if (user != null) {
                user.setName(obj.getString("nome"));
                user.setMobileNumber(obj.getString("celular"));
                // isNull is checked first so that a JSON null avatar is stored as a Java null.
                user.setAvatarURL(obj.isNull("avatar") ? null : obj.getString("avatar"));
            }
            return obj.getString("acecess_token");
        } catch (JSONException e) {
            return null;
        }
    }

    public String sendPostSignUp(String name, String email, String password, String mobileNumber,
                                 String birthDate, String tokenFB, String fbId) {
        return post("/signup", form("nome", name, "email", email, "senha", password,
                "celular", mobileNumber, "nascimento", birthDate, "tokenfb", tokenFB, "fbid", fbId));
    }

    public String sendPostUserUpdate(String token, String name, String mobileNumber, String password) {
        return post("/user/update", form("token", token, "nome", name, "celular", mobileNumber,
                "senha", password));
    }

    public String sendPostUserDelete(String token) {
        return post("/user/delete", form("token", token));
    }

    public String sendPostUserAvatar(String token, String avatarPath) {
        try {
            // The body carries only the image file's bytes, read whole into memory, so the token
            // travels in the query string. A missing file answers the exception's text without any
            // request.
            return post("/user/avatar?" + query("token", token), readAll(new FileInputStream(avatarPath)));
        } catch (IOException e) {
            return e.toString();
        }
    }

    public String sendPostUserFBAvatar(String token, Bitmap bitmap) {
        // A null bitmap answers this text without contacting the server.
        if (bitmap == null) {
            return "Sem avatar";
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return post("/user/avatar?" + query("token", token), png.toByteArray());
    }

    public String getUserAvatar(User user) {
        try {
            // If the download or decoding fails, the user's previous bitmap stays in place and the
            // error's text is returned.
            user.setBitmapImage(decode(download(user.getAvatarURL())));
            return "OK";
        } catch (IOException e) {
            return e.toString();
        }
    }

    public String getUserAvatarFacebook(User user) {
        try {
            user.setBitmapImage(decode(download(facebook() + "/" + user.getFBId() + "/picture")));
            return "OK";
        } catch (IOException e) {
            return e.toString();
        }
    }

    /**
     * Posts the report's text and position; answers JSON holding the new report's "idrelato".
     */
    public String sendPostRelato(String token, Relato relato) {
        // A null title or description is sent as an empty value, because query turns null into an
        // empty string.
        return post("/relato", form("token", token, "titulo", relato.getTitulo(),
                "descricao", relato.getDescricao(), "lat", String.valueOf(relato.getLat()),
                "lng", String.valueOf(relato.getLng())));
    }

    public String sendPostFotoRelato(String token, String idRelato, String filePath, int numero) {
        // For example, numero 2 posts the file to /relato/foto2?token=…&idrelato=…, and the
        // server's text comes back unchanged.
        return upload("foto" + numero, token, idRelato, filePath);
    }

    public String sendPostAudioRelato(String token, Relato relato) {
        // relato.getId() must be non-null, since toString is called on it.
        return upload("audio", token, relato.getId().toString(), relato.getAudioFilePath());
    }

    public String sendPostVideoRelato(String token, Relato relato) {
        return upload("video", token, relato.getId().toString(), relato.getVideoFilePath());
    }

    /**
     * Answers JSON whose "relatos" are the reports inside the box, each with its media URLs.
     */
    public String sendPostGetRelatos(String token, double top, double left, double bottom, double right) {
        return post("/relatos", form("token", token, "top", String.valueOf(top),
                "left", String.valueOf(left), "bottom", String.valueOf(bottom),
                "right", String.valueOf(right)));
    }

    public String getFotoRelato(Relato relato, int numero) {
        try {
            // Only photos 1 to 4 exist; any other number answers "Foto inexistente" without
            // downloading. A failing download leaves that photo's bytes as they were.
            switch (numero) {
                case 1:
                    relato.setFoto1Byte(download(relato.getFoto1URL()));
                    break;
                case 2:
                    relato.setFoto2Byte(download(relato.getFoto2URL()));
                    break;
                case 3:
                    relato.setFoto3Byte(download(relato.getFoto3URL()));
                    break;
                case 4:
                    relato.setFoto4Byte(download(relato.getFoto4URL()));
                    break;
                default:
                    return "Foto inexistente";
            }
            return "OK";
        } catch (IOException e) {
            return e.toString();
        }
    }

    public String getAudioRelato(Relato relato) {
        try {
            relato.setAudioByte(download(relato.getAudioURL()));
            return "OK";
        } catch (IOException e) {
            return e.toString();
        }
    }

    public String getVideoRelato(Relato relato) {
        try {
            relato.setVideoByte(download(relato.getVideoURL()));
            return "OK";
        } catch (IOException e) {
            return e.toString();
        }
    }

    /**
     * midia is the last path segment, such as audio, video or fotoN. The file is read whole before
     * posting, so a missing file answers the exception's text and sends no request.
     */
    private static String upload(String midia, String token, String idRelato, String filePath) {
        try {
            return post("/relato/" + midia + "?" + query("token", token, "idrelato", idRelato),
                    readAll(new FileInputStream(filePath)));
        } catch (IOException e) {
            return e.toString();
        }
    }

    private static Bitmap decode(byte[] bytes) throws IOException {
        // BitmapFactory answers null, not an exception, for bytes it cannot decode. That case is
        // turned into an IOException so it reaches the callers' catch just like a network failure.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IOException("Imagem inválida");
        }
        return bitmap;
    }

    private static byte[] form(String... pairs) {
        try {
            // Every Java platform must support UTF-8, so the wrapped exception is not expected in
            // practice.
            return query(pairs).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String query(String... pairs) {
        StringBuilder query = new StringBuilder();
        try {
            // pairs alternates key and value and must have even length, or the value lookup runs
            // past the end. Only values are encoded, and null becomes empty: query("token", "a b",
            // "x", null) gives token=a+b&x=.
            for (int i = 0; i < pairs.length; i += 2) {
                if (i > 0) {
                    query.append('&');
                }
                query.append(pairs[i]).append('=')
                        .append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    /**
     * Answers the server's text, a refusal's too, or the error's text when there is no answer.
     */
    private static String post(String path, byte[] body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The whole body is written and the stream closed before the response code is asked
            // for.
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Statuses of 400 and above are read from the error stream, so a refusal's body comes
            // back as text just like a success's. Callers can tell the two apart only by the
            // content.
            InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            return new String(readAll(in), "UTF-8");
        } catch (IOException e) {
            // Failures become the exception's text, so callers receive a String and never an
            // exception.
            return e.toString();
        }
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only 200 counts as success. Any other status, including other 2xx codes, throws with the
        // status message.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(connection.getResponseMessage());
        }
        return readAll(connection.getInputStream());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads 8 KiB at a time until read answers -1 at the end of the stream, then closes the
        // stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
