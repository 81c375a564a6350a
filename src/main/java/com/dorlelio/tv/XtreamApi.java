/*
 * Wraps a provider's player_api.php JSON interface behind asynchronous static calls. Each public
 * request builds a credentialed query URL with api, downloads it on a small thread pool through
 * fetch, then parses the body into MediaEntry lists, a raw JSONObject or a display string before
 * passing it to the caller's Callback. Transport errors from fetch reach the caller unchanged,
 * while parse failures become fixed messages. All callbacks run on pool threads, not the Android
 * main thread.
 */
package com.dorlelio.tv;

import android.net.Uri;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XtreamApi {
    /**
     * Three worker threads, so at most three requests are in flight and later ones queue; callers
     * that update views from a callback need to post back to the main thread.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(3);
    private XtreamApi() {}

    public interface Callback<T> { void ok(T value); void error(String message); }

    public static void authenticate(String server, String user, String pass, Callback<JSONObject> cb) {
        fetch(api(server,user,pass,""), new Callback<String>() {
            public void ok(String body) {
                // Login succeeds only when user_info exists and its auth field equals 1; a missing
                // user_info or auth of 0 gives the rejection message, and a body that is not JSON
                // gives the invalid-response message.
                try { JSONObject o=new JSONObject(body); if(o.optJSONObject("user_info")!=null && o.getJSONObject("user_info").optInt("auth",0)==1) cb.ok(o); else cb.error("Login was rejected by the provider."); }
                catch(Exception e){ cb.error("Provider returned an invalid login response."); }
            }
            public void error(String m){cb.error(m);} });
    }

    public static void categories(String server,String user,String pass,String type,Callback<List<MediaEntry>> cb) {
        // Any type other than "live" or "movie" selects the series action, so a misspelt type
        // silently queries series.
        String act = type.equals("live")?"get_live_categories":type.equals("movie")?"get_vod_categories":"get_series_categories";
        fetch(api(server,user,pass,act), arrayCallback(server,type,true,cb));
    }

    public static void streams(String server,String user,String pass,String type,String categoryId,Callback<List<MediaEntry>> cb){
        String act=type.equals("live")?"get_live_streams":type.equals("movie")?"get_vod_streams":"get_series";
        // The category id is URL-encoded before being appended to the query built by api.
        fetch(api(server,user,pass,act)+"&category_id="+Uri.encode(categoryId), arrayCallback(server,type,false,cb));
    }

    private static Callback<String> arrayCallback(String server,String type,boolean categories,Callback<List<MediaEntry>> cb){
        return new Callback<String>(){ public void ok(String body){ try{
            JSONArray a=new JSONArray(body); List<MediaEntry> out=new ArrayList<>();
            // Stream entries titled like "### ... ###" are provider separators and are skipped.
            for(int i=0;i<a.length();i++){ JSONObject o=a.getJSONObject(i);
                // Streams take their id from series_id for series and stream_id otherwise. A title
                // such as "### SPORTS ###" matches the separator pattern and is dropped, while "#1
                // Hits" is kept. The extension defaults to ts for live and mp4 otherwise, and a
                // rating of "7.5" yields the subtitle "Rating 7.5".
                if(categories) out.add(new MediaEntry(o.optString("category_id"),o.optString("category_name","Category"),type,"","Browse collection","", "",true));
                else { String id=o.optString(type.equals("series")?"series_id":"stream_id"); String title=o.optString("name","Untitled"); if(title.matches("^\\s*#{3,}.*#{3,}\\s*$")) { continue; } String ext=o.optString("container_extension",type.equals("live")?"ts":"mp4"); String rating=o.optString("rating"); String sub=type.equals("live")?"Live channel":(rating.isEmpty()?"Hold OK to favorite":"Rating "+rating); String img=normaliseImage(server,o.optString(type.equals("series")?"cover":"stream_icon")); out.add(new MediaEntry(id,title,type,ext,sub,"",img,false)); }
            }
            // The list is delivered whole; one element that is not a JSON object aborts parsing
            // and the caller receives only the catalog error.
            cb.ok(out);
        }catch(Exception e){cb.error("Could not read the provider catalog.");} }
        public void error(String m){cb.error(m);} };
    }


    private static String normaliseImage(String server,String value){
        // The literal text "null" is treated as no image, just like an empty value.
        if(value==null||value.isEmpty()||value.equalsIgnoreCase("null")) return "";
        if(value.startsWith("//")) return "https:"+value;
        // A root-relative path such as "/img/a.png" is resolved against the cleaned server
        // address.
        if(value.startsWith("/")) return AppPrefs.clean(server)+value;
        return value;
    }

    public static void seriesEpisodes(String server,String user,String pass,MediaEntry series,Callback<List<MediaEntry>> cb){
        fetch(api(server,user,pass,"get_series_info")+"&series_id="+Uri.encode(series.id), new Callback<String>(){public void ok(String body){try{
            JSONObject root=new JSONObject(body); JSONObject eps=root.optJSONObject("episodes"); List<MediaEntry> out=new ArrayList<>();
            // Seasons are visited in the order eps.keys() yields them, and episodes keep array
            // order within each season. An untitled third episode becomes "Episode 3", since the
            // number restarts per season. Each entry gets a ready playback URL from streamUrl, and
            // the image falls back to the series image when info or movie_image is missing.
            if(eps!=null){ Iterator<String> seasons=eps.keys(); while(seasons.hasNext()){String season=seasons.next(); JSONArray arr=eps.optJSONArray(season); if(arr==null)continue; for(int i=0;i<arr.length();i++){JSONObject e=arr.getJSONObject(i); String id=e.optString("id"); String title=e.optString("title","Episode "+(i+1)); String ext=e.optString("container_extension","mp4"); String direct=streamUrl(server,user,pass,"series",id,ext); JSONObject info=e.optJSONObject("info"); String image=info==null?series.image:info.optString("movie_image",series.image); out.add(new MediaEntry(id,title,"episode",ext,"Season "+season,direct,image,false));}}}
            cb.ok(out);
        }catch(Exception e){cb.error("Could not load series episodes.");}}public void error(String m){cb.error(m);}});
    }

    public static void details(String server,String user,String pass,MediaEntry item,Callback<JSONObject> cb){
        String act=item.type.equals("series")?"get_series_info":"get_vod_info"; String p=item.type.equals("series")?"series_id":"vod_id";
        // The body is returned as parsed JSON without checking its fields, so callers must cope
        // with empty or partial objects.
        fetch(api(server,user,pass,act)+"&"+p+"="+Uri.encode(item.id), new Callback<String>(){public void ok(String body){try{cb.ok(new JSONObject(body));}catch(Exception e){cb.error("No program information was supplied.");}}public void error(String m){cb.error(m);}});
    }

    public static void shortEpg(String server,String user,String pass,String stream,Callback<String> cb){
        // Only the first listing is used even though two are requested. A listing starting at
        // "2024-01-01 20:00:00" and ending at 21:00 renders as "20:00–21:00  Title  •
        // Description". Every failure path, including transport errors, yields "Live channel", so
        // this call never reports an error.
        fetch(api(server,user,pass,"get_short_epg")+"&stream_id="+Uri.encode(stream)+"&limit=2", new Callback<String>(){public void ok(String body){try{JSONObject o=new JSONObject(body); JSONArray a=o.optJSONArray("epg_listings"); if(a==null||a.length()==0){cb.ok("Live channel");return;} JSONObject e=a.getJSONObject(0); String title=decodeEpg(e.optString("title")); String desc=decodeEpg(e.optString("description")); String start=clock(e.optString("start")); String end=clock(e.optString("end")); StringBuilder sb=new StringBuilder(); if(!start.isEmpty()){sb.append(start).append(end.isEmpty()?"":"–"+end).append("  ");} sb.append(title); if(!desc.isEmpty()) sb.append("  •  ").append(desc); cb.ok(sb.toString().trim().isEmpty()?"Live channel":sb.toString()); }catch(Exception e){cb.ok("Live channel");}}public void error(String m){cb.ok("Live channel");}});
    }

    // EPG text arrives Base64-encoded; falls back to the raw value if decoding fails.
    private static String decodeEpg(String value){ if(value==null||value.isEmpty()) return ""; try{return new String(Base64.decode(value,Base64.DEFAULT),StandardCharsets.UTF_8).trim();}catch(Exception e){return value.trim();} }
    // Extracts "HH:mm" from a "date time" or ISO "dateTtime" timestamp.
    private static String clock(String value){ if(value==null)return""; String v=value.trim(); int sp=v.indexOf(' '); if(sp>=0&&v.length()>=sp+6)return v.substring(sp+1,sp+6); int t=v.indexOf('T'); if(t<0||v.length()<t+6)return""; return v.substring(t+1,t+6); }
    /**
     * Live streams always use .ts and ignore ext; other types use ext or mp4 when it is empty. For
     * example, live id 42 becomes server/live/user/pass/42.ts. Any type besides live or movie uses
     * the series path.
     */
    public static String streamUrl(String server,String user,String pass,String type,String id,String ext){ String prefix=type.equals("live")?"live":type.equals("movie")?"movie":"series"; String extension=type.equals("live")?"ts":(ext==null||ext.isEmpty()?"mp4":ext); return AppPrefs.clean(server)+"/"+prefix+"/"+Uri.encode(user)+"/"+Uri.encode(pass)+"/"+Uri.encode(id)+"."+extension; }
    /**
     * appendQueryParameter encodes the credentials, and the action parameter is omitted when
     * empty, which is how authenticate requests the bare account info.
     */
    private static String api(String server,String user,String pass,String action){ Uri.Builder b=Uri.parse(AppPrefs.clean(server)+"/player_api.php").buildUpon().appendQueryParameter("username",user).appendQueryParameter("password",pass); if(action!=null&&!action.isEmpty())b.appendQueryParameter("action",action); return b.build().toString(); }
    /**
     * Connect and read timeouts are 15 and 25 seconds. For non-2xx codes the error stream is
     * drained but the result is still reported as a failure carrying the code. Lines are joined
     * without separators, which suits JSON bodies. The connection is always disconnected in
     * finally.
     */
    private static void fetch(String url,Callback<String> cb){ IO.execute(()->{HttpURLConnection c=null;try{c=(HttpURLConnection)new URL(url).openConnection();c.setConnectTimeout(15000);c.setReadTimeout(25000);c.setRequestProperty("User-Agent","DorleLioTV/0.1");int code=c.getResponseCode();InputStream in=code>=200&&code<300?c.getInputStream():c.getErrorStream();if(in==null){cb.error("Provider connection failed ("+code+").");return;}BufferedReader r=new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8));StringBuilder sb=new StringBuilder();String l;while((l=r.readLine())!=null)sb.append(l);if(code>=200&&code<300)cb.ok(sb.toString());else cb.error("Provider connection failed ("+code+").");}catch(Exception e){cb.error("Could not reach the provider. Check the server address and internet connection.");}finally{if(c!=null)c.disconnect();}}); }
}
