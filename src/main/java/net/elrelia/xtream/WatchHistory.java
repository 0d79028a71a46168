package net.elrelia.xtream;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class WatchHistory{
	/**
	 * Stores a copy of the item under Session.key, overwriting any earlier entry for it. The copy
	 * carries the watch time and non-negative position and duration. Failures are dropped
	 * silently.
	 */
	static void save(Context c,String kind,JSONObject o,long position,long duration){
		try{c.getSharedPreferences("history",0).edit().putString(Session.key(kind,o),
			new JSONObject(o.toString()).put("_watched",System.currentTimeMillis()).put("_position",Math.max(0,position)).put("_duration",Math.max(0,duration)).toString()).apply();}
		catch(Exception ignored){}
	}
	static List<JSONObject> recent(Context c,String kind){
		List<JSONObject>out=new ArrayList<>();
		// Only entries of the current scope and of this kind match this prefix.
		String prefix=Session.scope+":"+kind+":";
		for(Map.Entry<String,?>entry:c.getSharedPreferences("history",0).getAll().entrySet())
			if(entry.getKey().startsWith(prefix)&&entry.getValue() instanceof String)try{
				JSONObject o=new JSONObject((String)entry.getValue());
				long position=o.optLong("_position"),duration=o.optLong("_duration");
				// live entries always count; others only when started and not within 10 s of the end
				if(kind.equals("live")||(position>0&&(duration<=0||position<duration-10_000)))out.add(o);
			}catch(Exception ignored){}
		// Newest first, capped at 20 and copied so the result is not a view of the full list.
		Collections.sort(out,(a,b)->Long.compare(b.optLong("_watched"),a.optLong("_watched")));
		return new ArrayList<>(out.subList(0,Math.min(20,out.size())));
	}
}
