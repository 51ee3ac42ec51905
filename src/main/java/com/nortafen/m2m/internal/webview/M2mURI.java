package com.nortafen.m2m.internal.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.nortafen.m2m.internal.log.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
 *Some sample URIs:
 *'m2m://interstitial/show?campaign=5063e289c269acc023000001&social_share_url='
 *'m2m://beacons/manage/open'
 *'m2m://beacons/manage/populate'
 *'m2m://interstitial/close'
 */

public class M2mURI {

    public static final String URI_PREFIX = "m2m://";

    public static final String SCHEME = "m2m";

    public enum Type {

        OPEN_APP(""), INTERSTITIAL("interstitial"), BEACONS("beacons");

        public final String type_id;

        private static final Map<String, Type> id_to_type_enum;
        static {
            Map<String, Type> id_to_type_map = new HashMap<String, Type>();
            for (Type t : Type.values()) {
                id_to_type_map.put(t.type_id, t);
            }
            id_to_type_enum = Collections.unmodifiableMap(id_to_type_map);
        }

        Type(String type_id) {
            this.type_id = type_id;
        }

        public static Type get(String type_id) {
            // Lower-cases the id so that "Beacons" matches BEACONS; an unknown id returns null,
            // which parse turns into IllegalArgumentException.
            return id_to_type_enum.get(type_id.toLowerCase());
        }

    }

    private final Type type;
    private final List<String> path;
    private final String query_string;
    private final Map<String,String> query_params;
    private final String fragment_string;

    private M2mURI(Type type, List<String> path, String query_string, String fragment_string) {
        this.type = type;
        // parse passes a null path when the text has no '/'; that becomes an empty list, so
        // toString and getPath can iterate without a null check.
        this.path = (path == null) ? Collections.<String>emptyList()
                                   : Collections.unmodifiableList(path);
        this.query_string = query_string;
        // A null or empty query string gives an empty map; the raw query_string is kept separately
        // so toString can write it back unchanged.
        this.query_params = TextUtils.isEmpty(query_string) ? Collections.<String,String>emptyMap()
                                                            : Collections.unmodifiableMap(parseQueryParams(query_string));
        this.fragment_string = fragment_string;
    }

    public static M2mURI parse(String uri_str) throws IllegalArgumentException {
        Log.v("M2MURI", "parse m2m uri " + uri_str);
        if (uri_str == null || ! uri_str.startsWith(URI_PREFIX)) {
            throw new IllegalArgumentException();
        }

        String tmp = uri_str.substring(URI_PREFIX.length());

        String type_id;
        String query_string = null;
        String fragment_string = null;
        List<String> path = null;

        // Handle fragment first
        //
        int index = tmp.indexOf('#');
        // The fragment is removed first so that a '?' inside it is not read as the start of the
        // query: "a#b?c" gives the fragment "b?c" and no query.
        if (index >= 0) {
            fragment_string = tmp.substring(index+1);
            tmp = tmp.substring(0, index);
        }

        // Handle query string next
        //
        index = tmp.indexOf('?');
        if (index >= 0) {
            query_string = tmp.substring(index+1);
            tmp = tmp.substring(0, index);
        }

        // At this point, tmp should just contain a type_id and perhaps a path

        Type type;
        // Example: "beacons/manage/open" gives the type id "beacons" and the path [manage, open];
        // "beacons//x" keeps the empty middle segment as ["", "x"].
        index = tmp.indexOf('/');
        if (index == -1) {
            type_id = tmp;
            type = Type.get(type_id);
        } else {
            type_id = tmp.substring(0, index);
            type = Type.get(type_id);
            path = new LinkedList<String>();

            int start_index = index+1;
            index = tmp.indexOf('/', start_index);
            while (index != -1) {
                path.add(tmp.substring(start_index, index));
                start_index = index+1;
                index = tmp.indexOf('/', start_index);
            }
            path.add(tmp.substring(start_index));
        }

        if (type == null) throw new IllegalArgumentException("Unknown M2M URI type \""+ type_id +"\"");

        // remove any blank path elements at the end of the path.
        //
        if (path != null) {
            // A final slash leaves an empty last segment: "beacons/manage/" yields [manage, ""],
            // which is trimmed to [manage], and "beacons/" trims to an empty list.
            while (path.isEmpty() == false &&  path.get(path.size() - 1).length() == 0) {
                path.remove(path.size() - 1);
            }
        }

        return new M2mURI(type, path, query_string, fragment_string);
    }

    public String toString() {
        StringBuilder result = new StringBuilder(100);
        result.append(URI_PREFIX);
        result.append(type.type_id);
        for (String p : path) {
            result.append('/');
            result.append(p);
        }
        if (query_string != null) {
            result.append('?');
            result.append(query_string);
        }
        if (fragment_string != null) {
            result.append('#');
            result.append(fragment_string);
        }
        return result.toString();
    }

    private static Map<String,String> parseQueryParams(String queryString) {
        Map<String,String> byKey = new HashMap<String, String>();

        int startPos = 0;
        int endPos = 0;

        // Splits on '&'. In "a=1&&b" the empty middle piece stores an empty key with an empty
        // value; a trailing '&' adds nothing, because startPos then equals the length.
        while ((endPos = queryString.indexOf('&', startPos)) != -1) {
            parseKeyValue(queryString.substring(startPos, endPos), byKey);
            startPos = endPos + 1;
        }

        if (startPos < queryString.length()) {
            parseKeyValue(queryString.substring(startPos), byKey);
        }

        return byKey;
    }

    private static void parseKeyValue(String text, Map<String,String> byKey) {
        int equalPos = text.indexOf('=');
        String key;
        String value;
        // A key without '=' maps to itself, so "debug" gives debug -> debug. Only the first '='
        // splits, so "a=b=c" gives a -> "b=c", and for a repeated key the last value wins.
        if (equalPos == -1) {
            key = decode(text);
            value = key;
        } else {
            key = decode(text.substring(0, equalPos));
            value = decode(text.substring(equalPos + 1));
        }
        byKey.put(key, value);
    }

    protected static String decode(String string) {
        try {
            // Turns '+' into a space and decodes %XX escapes as UTF-8; a malformed escape such as
            // "%zz" makes URLDecoder throw IllegalArgumentException, which reaches the caller of
            // parse through the constructor.
            return URLDecoder.decode(string, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Uri toAndroidUri() {
        return Uri.parse(toString());
    }

    public Type getType() {
        return this.type;
    }

    public String getQueryValue(String parameter) {
        return query_params.get(parameter);
    }

    public List<String> getPath(){
        return path;
    }

    public boolean hasQueryParms() {
        return query_params.size() > 0;
    }

    public static boolean willIntentResolve(Context context, Intent intent) {
        PackageManager mgr = context.getPackageManager();
        List<ResolveInfo> info = mgr.queryIntentActivities(intent, 0);
        // Returns true when at least one activity matches the intent; flags 0 means the query is
        // not filtered further.
        return info != null && info.size() > 0;
    }

   /** Calls itself without end. */
   public void stackoverflow() {this.stackoverflow(); }

}
