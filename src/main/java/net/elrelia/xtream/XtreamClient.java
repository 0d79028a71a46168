/*
 * Presents two kinds of server behind one API. With a user and password it builds player_api,
 * stream and timeshift URLs and fetches JSON over HttpURLConnection. When a profile's
 * connection_type is "stalker", a StalkerClient is used instead, and most methods delegate to it
 * once isMac() is true. The constructor checks and normalises the server address. get() does the
 * request, and object, list, login and episodes parse its body. Network and parse failures become
 * IOExceptions with French messages.
 */
package net.elrelia.xtream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XtreamClient{
	private final String base,user,password;
	private final StalkerClient stalker;
	/**
	 * Portal instances leave base, user and password null.
	 */
	private XtreamClient(StalkerClient s){base=user=password=null;stalker=s;}
	/**
	 * Any other connection_type, including a missing one, goes to the credentials constructor,
	 * which can throw IllegalArgumentException.
	 */
	static XtreamClient fromProfile(JSONObject p){
		return "stalker".equals(p.optString("connection_type"))
			?new XtreamClient(new StalkerClient(p.optString("server"),p.optString("mac")))
			:new XtreamClient(p.optString("server"),p.optString("user"),p.optString("password"));
	}
	boolean isMac(){return stalker!=null;}
	Map<String,String> playbackHeaders(){return stalker==null?Collections.emptyMap():stalker.headers();}
	void prepareLive(JSONObject channel)throws Exception{if(stalker!=null)stalker.prepare(channel,"live");}
	/**
	 * previewChannels, catalogPage, previewTitles, portalLibrary and portalSample call stalker
	 * directly, so they need a portal-backed instance.
	 */
	List<JSONObject> previewChannels()throws Exception{return stalker.channels(null,60);}
	CatalogPage catalogPage(String kind,String category,int page,String search)throws Exception{
		return stalker.page(kind,category,page,search);
	}
	static final class CatalogPage{
		final List<JSONObject> rows;
		final int total;
		final boolean more;
		CatalogPage(List<JSONObject>rows,int total,boolean more){this.rows=rows;this.total=total;this.more=more;}
	}
	List<JSONObject> previewTitles(String kind)throws Exception{return stalker.preview(kind,28);}
	JSONObject portalLibrary(String kind)throws Exception{return stalker.library(kind);}
	List<JSONObject> portalSample(String kind)throws Exception{return stalker.sample(kind);}
	void prepareMedia(JSONObject item,String kind)throws Exception{if(stalker!=null)stalker.prepare(item,kind);}
	static final String CONNECTION_ERROR="Connexion impossible. Vérifiez les informations saisies, notamment l\u2019adresse du serveur et le port. Vérifiez aussi Internet ; le serveur peut être temporairement indisponible.";
	static final String ADDRESS_ERROR="Adresse du serveur introuvable. Vérifiez l\u2019adresse saisie et votre connexion Internet.";

	public XtreamClient(String server,String user,String password){
		stalker=null;
		// The user is checked after trimming; the password is checked untrimmed and only has to be
		// non-empty.
		if(server==null||user==null||password==null||user.trim().isEmpty()||password.isEmpty())throw new IllegalArgumentException("Serveur et identifiants requis.");
		String raw=server.trim();
		try{
			URI uri=new URI(raw);
			// Rejects a scheme other than http or https, a missing host, user info, a query or a
			// fragment; a URISyntaxException also lands in the catch.
			if(!("https".equalsIgnoreCase(uri.getScheme())||"http".equalsIgnoreCase(uri.getScheme()))||uri.getHost()==null
				||uri.getUserInfo()!=null||uri.getRawQuery()!=null||uri.getRawFragment()!=null)throw new Exception();
			raw=raw.replaceAll("/+$","").replaceAll("/(player_api|get|xmltv)\\.php$","").replaceAll("/+$","");
		}catch(Exception e){throw new IllegalArgumentException("Adresse invalide : utilisez http:// ou https:// suivi du serveur et du port.");}
		this.base=raw;
		this.user=user.trim();
		this.password=password;
	}

	private static String enc(String value){
		// URLEncoder uses form encoding with "+" for spaces, so "a b" becomes "a%20b" and can sit
		// in a path; a literal "+" was already encoded as %2B.
		try{return URLEncoder.encode(value,"UTF-8").replace("+","%20");}
		catch(Exception e){throw new IllegalArgumentException("Valeur invalide.");}
	}

	public String apiUrl(String action,String key,String value){
		if(isMac())throw new IllegalStateException("Utilisez le connecteur du portail.");
		String url=base+"/player_api.php?username="+enc(user)+"&password="+enc(password);
		if(action!=null)url+="&action="+enc(action);
		// The extra parameter is added only when both key and value are non-null.
		if(key!=null&&value!=null)url+="&"+enc(key)+"="+enc(value);
		return url;
	}

	public String streamUrl(String type,String id,String extension){
		if(isMac())return stalker.stream(type,id);
		// Type is whitelisted, id is digits only and extension is alphanumeric, so they are joined
		// below without encoding.
		if(!Arrays.asList("live","movie","series").contains(type)||!id.matches("[0-9]+")||!extension.matches("[a-zA-Z0-9]+"))
			throw new IllegalArgumentException("Format de flux invalide.");
		return base+"/"+type+"/"+enc(user)+"/"+enc(password)+"/"+id+"."+extension;
	}

	public String timeshiftUrl(String streamId,long startMillis,int minutes,String timezoneId){
		// Minutes are capped at 10080, the number of minutes in seven days.
		if(!streamId.matches("[0-9]+")||startMillis<=0||minutes<=0||minutes>10080)
			throw new IllegalArgumentException("Horaire de rattrapage invalide.");
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd:HH-mm",Locale.ROOT);
		// An unknown zone id makes TimeZone fall back to GMT; the start time is written as
		// year-month-day:hour-minute in that zone.
		format.setTimeZone(TimeZone.getTimeZone(timezoneId));
		return base+"/timeshift/"+enc(user)+"/"+enc(password)+"/"+minutes+"/"+format.format(new Date(startMillis))+"/"+streamId+".ts";
	}

	private String get(String target)throws IOException{
		HttpURLConnection c=null;
		try{
			c=(HttpURLConnection)new URL(target).openConnection();
			// Redirects are not followed, so a 3xx reaches the status check below and is reported
			// as an error.
			c.setConnectTimeout(15000);c.setReadTimeout(25000);c.setInstanceFollowRedirects(false);
			c.setRequestProperty("User-Agent","XtreamTV/0.1");c.setRequestProperty("Accept","application/json");
			int status=c.getResponseCode();
			if(status>=300&&status<400)throw new IOException("Le serveur redirige la connexion. Utilisez son adresse finale.");
			if(status!=200)throw new IOException("Le serveur répond avec le code HTTP "+status+".");
			try(InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){
				byte[]b=new byte[8192];int n,total=0;
				while((n=in.read(b))!=-1){total+=n;if(total>32*1024*1024)throw new IOException("Catalogue trop volumineux. Choisissez une catégorie plus petite.");
					if(Thread.currentThread().isInterrupted())throw new IOException("Requête annulée.");out.write(b,0,n);}
				return new String(out.toByteArray(),StandardCharsets.UTF_8);
			}
		}catch(SocketTimeoutException ignored){throw new IOException(CONNECTION_ERROR);}
		catch(ConnectException ignored){throw new IOException(CONNECTION_ERROR);}
		catch(UnknownHostException ignored){throw new IOException(ADDRESS_ERROR);}
		catch(SSLException e){throw new IOException("Connexion HTTPS refusée : certificat du serveur invalide ou incompatible.");}
		finally{if(c!=null)c.disconnect();}
	}

	public JSONObject object(String action,String key,String value)throws Exception{
		if(isMac())return stalker.object(action,key,value);
		String text=get(apiUrl(action,key,value));
		try{return new JSONObject(text);}catch(JSONException e){throw new IOException("Réponse du serveur non reconnue.");}
	}

	public JSONObject login()throws Exception{
		if(isMac())return stalker.login();
		// With no action, only credentials are sent. Success needs user_info.auth equal to 1 and a
		// status of "Active" in any case.
		JSONObject result=object(null,null,null),account=result.optJSONObject("user_info");
		if(account==null||account.optInt("auth",0)!=1)throw new IOException("Identifiants refusés par le serveur.");
		if(!"Active".equalsIgnoreCase(account.optString("status")))throw new IOException("Abonnement inactif ou expiré.");
		return result;
	}

	public JSONArray list(String action,String key,String value)throws Exception{
		if(isMac())return stalker.list(action,key,value);
		String text=get(apiUrl(action,key,value));
		try{return new JSONArray(text);}catch(JSONException e){throw new IOException("Le serveur n\u2019a pas renvoyé une liste valide.");}
	}

	public List<JSONObject> episodes(String seriesId)throws Exception{
		if(isMac())return stalker.episodes(seriesId);
		JSONObject info=object("get_series_info","series_id",seriesId);
		JSONObject seasons=info.optJSONObject("episodes");
		if(seasons==null)throw new IOException("Aucun épisode disponible pour cette série.");
		List<String>names=new ArrayList<>();
		for(Iterator<String>it=seasons.keys();it.hasNext();)names.add(it.next());
		// Numeric order puts "2" before "10", unlike string order.
		Collections.sort(names,(a,b)->Integer.compare(number(a),number(b)));
		List<JSONObject>out=new ArrayList<>();
		for(String season:names){
			JSONArray array=seasons.optJSONArray(season);if(array==null)continue;
			List<JSONObject>part=new ArrayList<>();
			// Each parsed episode gets an integer "season" field, and elements that are not
			// objects are skipped.
			for(int i=0;i<array.length();i++){JSONObject o=array.optJSONObject(i);if(o!=null){o.put("season",number(season)); part.add(o);}}
			// A missing episode_num counts as 0; Collections.sort is stable, so ties keep the
			// server's order.
			Collections.sort(part,(a,b)->Integer.compare(a.optInt("episode_num",0),b.optInt("episode_num",0)));
			out.addAll(part);
		}
		return out;
	}

	// non-numeric season keys sort last
	private static int number(String value){try{return Integer.parseInt(value);}catch(Exception e){return Integer.MAX_VALUE;}}
}
