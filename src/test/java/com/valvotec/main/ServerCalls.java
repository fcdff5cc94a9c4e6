/*
 * Helpers that let tests act as a second device of the same account over plain HTTP, and that let
 * them wait on the app. The HTTP helpers all end in call, which returns the status code and body
 * as strings. The log-in and sign-up helpers drive the real screens through Robolectric.
 * nextScreen and await poll by alternating main-looper time with real sleeps, so work on
 * background threads can post its results while the test waits.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Shadows;

import com.valvotec.util.Properties;
import com.valvotec.util.SharedPrefUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/** Talks to the backend stand-in over HTTP as another device of the same account would, and waits for the app's threads. */
public final class ServerCalls {

    private ServerCalls() {
    }

    /** Makes an account the way the sign-up does (POST authentication/userAccount); returns the HTTP code. */
    public static int createAccount(String base, String email, String password) throws Exception {
        // Collapses the status to 200 only when the code string equals "200"; any other code, for
        // example 500, gives 0.
        return call(base, "POST", "authentication/userAccount", null,
                "{\"firstName\":\"Test\",\"lastName\":\"Driver\",\"emailAddress\":\"" + email + "\",\"password\":\"" + password + "\"}")[0].equals("200") ? 200 : 0;
    }

    /** Logs in as another device and returns its source UUID. */
    public static String source(String base, String email, String password) throws Exception {
        // Logs in with the fixed device id "other", so the returned source is separate from the
        // app's own device; the body is the source uuid, trimmed of any surrounding whitespace.
        return call(base, "POST", "authentication/source", null,
                "{\"userName\":\"" + email + "\",\"password\":\"" + password + "\",\"deviceID\":\"other\"}")[1].trim();
    }

    /** Makes the account and logs in as another device; returns its source UUID. */
    public static String account(String base, String email, String password) throws Exception {
        // The create result is ignored, so an account left from an earlier call still logs in
        // here.
        createAccount(base, email, password);
        return source(base, email, password);
    }

    /** Keeps the source and password as the log-in leaves them (settings and Properties). */
    public static void signedIn(Context context, String source, String password) {
        // Written both to the settings and to Properties, since the app reads credentials from
        // both places after a log-in.
        SharedPrefUtil.setSetting(context, "SOURCE", source);
        SharedPrefUtil.setSetting(context, "PASSWORD", password);
        Properties.setSource(source);
        Properties.setPassword(password);
    }

    /** Logs in through the log-in screen and returns the screen it opens next. */
    public static Intent logIn(String email, String password) {
        // setup() takes the log-in activity through create, start and resume so its views exist
        // before the fields are filled in.
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        // Waits up to 20 s, since logging in calls the backend off the main thread before the next
        // screen starts.
        return nextScreen(login, 20);
    }

    /** Fills in and sends the sign-up's second step as the first step starts it; returns that activity. */
    public static SignUp2Activity signUp(String email, String password) {
        // Carries the email and password under every key the first step would pass, including the
        // retyped and confirmed copies.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignUp2Activity.class)
                .putExtra("emailAddress", email).putExtra("password", password).putExtra("email", email)
                .putExtra("remail", email).putExtra("pass", password).putExtra("cpass", password).putExtra("action", "signUp");
        SignUp2Activity step2 = Robolectric.buildActivity(SignUp2Activity.class, intent).setup().get();
        ((EditText) step2.findViewById(R.id.firstname)).setText("Ann");
        ((EditText) step2.findViewById(R.id.lastname)).setText("Driver");
        ((EditText) step2.findViewById(R.id.phone)).setText("5551234");
        // Sending the second step is asynchronous; callers wait on nextScreen or on a dialog to
        // see the outcome.
        step2.findViewById(R.id.cont2).performClick();
        return step2;
    }

    /** Stores a record on the server as another device of the account; attributes are name, value pairs of Text fields. */
    public static String[] putRecord(String base, String auth, String id, String contentClass, String rev, String... attributes) throws Exception {
        // A null rev omits "_rev", making a new record; passing one gives the revision being
        // replaced.
        StringBuilder b = new StringBuilder("{\"contentClass\":\"" + contentClass + "\"" + (rev == null ? "" : ",\"_rev\":\"" + rev + "\""));
        // attributes must come in name, value pairs, since an odd count overruns attributes[i +
        // 1]; each pair becomes a Text attribute at position i / 2 + 1, so ("Name","A","Odo","5")
        // gives positions 1 and 2.
        for (int i = 0; i < attributes.length; i += 2) {
            b.append(",\"").append(attributes[i]).append("\":{\"attributeName\":\"").append(attributes[i])
                    .append("\",\"name\":\"").append(attributes[i]).append("\",\"type\":\"STRING\",\"extendedTypeName\":\"Text\",\"position\":")
                    .append(i / 2 + 1).append(",\"value\":\"").append(attributes[i + 1]).append("\"}");
        }
        return call(base, "POST", "content/" + id, auth, b.append("}").toString());
    }

    /** Returns {code, body} of a call signed with source:password (null auth = none). */
    public static String[] call(String base, String method, String path, String auth, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (auth != null) {
            // auth is the raw "source:password" string and is Base64-encoded here into a Basic
            // header.
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            // Output is enabled only when there is a body, so GET-style calls send none.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // For codes of 400 and above the body comes from the error stream, which can be null,
        // hence the check below; an absent body then reads as an empty string.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) in.transferTo(buf);
        return new String[]{String.valueOf(code), buf.toString("UTF-8")};
    }

    /** Waits for the next screen the activity starts (intents without a component, e.g. permission requests, are passed over). */
    public static Intent nextScreen(Activity activity, int seconds) {
        // A one-slot array lets the lambda hand its result back out.
        Intent[] next = new Intent[1];
        await(seconds, () -> {
            Intent i;
            // Drains every queued start, dropping intents that have no component such as
            // permission requests; a component-less intent consumed here is gone for later checks.
            while ((i = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
                if (i.getComponent() != null) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Null when no screen with a component started before the timeout.
        return next[0];
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static boolean await(int seconds, BooleanSupplier done) {
        // Each round advances the looper's clock by 100 ms and then sleeps 50 ms of real time, so
        // both posted delays and background threads get to run.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure rather than being swallowed.
                return false;
            }
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return done.getAsBoolean();
    }
}
