/*
 * Keeps a disk cache of speech audio files keyed by the spoken text, with a limit on their total
 * size. Construction reads the limit from the settings file, rebuilds the in-memory map from the
 * list file in the cache directory, and deletes every file there that the list does not claim.
 * writeCache copies a new audio file in under a millisecond-timestamp name, records its id and
 * size, and rewrites the whole list file; getCache returns the stored path only while that file
 * still exists. The map keeps insertion order, and each new key can push out the oldest entry and
 * its file once the summed sizes pass the limit.
 */
package jp.galbevel.talk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import jp.galbevel.RobotLib.CRobotUtil;

public class TextToSpeechCashe {


	private static final String TAG = "TextToSpeechHost";
	
	private HashMap<String, String> ttsconf;
	
	/**
	 * Default cache directory, used by the no-argument constructor; the list file and the audio
	 * files all live directly in it.
	 */
	private String cachePath = "/var/sota/tts/";
	
	/**
	 * Byte limit on the summed sizes of all entries. It is static, so every instance shares it and
	 * each construction overwrites it from the settings file.
	 */
	private static long CacheSize = 32000000L;
	/**
	 * Upper cap applied after the setting is read, so no setting can raise the limit past
	 * 300,000,000 bytes.
	 */
	private static final long CacheMaxSize = 300000000L;

	
	private  String cachefilename = "cache.conf";
	/**
	 * Maps each text to {id, file size}; the id is also the audio file name, and the order of
	 * entries decides which one is evicted first.
	 */
	LinkedHashMapWithLimit<String, Long[]> cacheHash = null;
	
	/**
	 * Indexes into the Long[] values of cacheHash.
	 */
	final int CACHE_ID = 0;
	final int CACHE_FILE_SIZE = 1;
	
	boolean usecache = true;
	
	
	private static final String urlsetfile = "/home/galbevel/sotavoice/tts.conf";
	private static final String urlsetfile_def = "/home/galbevel/sotavoice/tts.conf.def";
    /**
     * Marker for the first line of the list file; a list whose first line lacks it is ignored and
     * every file in the directory is deleted.
     */
    private static final String LAST_UPDATE = "update:";
	
	public TextToSpeechCashe(String cachePath){
		// the list file is named by cachePath+cachefilename, so the path ends with a slash
		this.cachePath = cachePath.endsWith("/") ? cachePath : cachePath + "/";
		init();
	}
	public TextToSpeechCashe(){
		init();
	}
	/**
	 * The limit must be loaded before the list, because each put while loading the list already
	 * checks the summed size against CacheSize.
	 */
	private void init(){
		cacheHash = new LinkedHashMapWithLimit<String, Long[]>();
		LoadProperties();
		loadCashList();
		
	}
	
	



	 /**
	  * Inner, not static, so it can reach CacheSize and getCacheName. LinkedHashMap calls
	  * removeEldestEntry after every put that adds a new key; returning true drops the entry
	  * inserted first, and at most one entry goes per put.
	  */
	 private class LinkedHashMapWithLimit<K, V> extends LinkedHashMap<K, V> {
		private static final long serialVersionUID = 6594016639047004267L;

		@Override
	     protected boolean removeEldestEntry(Map.Entry eldest) {
	         // The sum includes the entry just added. With a 32,000,000 limit and entries of
	         // 20,000,000 and then 15,000,000 bytes, the second put gives 35,000,000, so the first
	         // entry and its file are removed.
	         if ( getCacheSize() ) {
	        	 
	        	 //cacheのファイル自体の削除
	        	 Long[] params = (Long[]) get(eldest.getKey());
	        	 try{
		        	 CRobotUtil.Debug("TextToSpeechHost", "delete cache:"+getCacheName(params[CACHE_ID]));
		        	 
		        	 File f = new File(getCacheName(params[CACHE_ID]));
		        	 // A failed delete is ignored; the entry still leaves the map, and the
		        	 // leftover file is removed on the next load as unlisted.
		        	 f.delete();
	        	 }catch(Exception e){
	        		 
	        	 }
	             return true;
	         }
	         return false;
	     }

	     @SuppressWarnings("unchecked")
	     private boolean getCacheSize(){
	    	 LinkedHashMapWithLimit<String, Long[]> map = (LinkedHashMapWithLimit<String, Long[]>) this;
	    	 long sum = 0;
	    	 for ( String key : map.keySet()){
	    		 Long[] sizes = map.get(key);
	    		 sum += sizes[CACHE_FILE_SIZE];
	    	 }
	    	 
	    	 CRobotUtil.Debug("TextToSpeechHost", "CacheMaxSize: " + CacheSize + " sum:"+sum );
	    	 // Strictly greater, so a total exactly at the limit is kept.
	    	 return CacheSize < sum;
	     }
	     
	     
	 }
	
	/**
	 * Returns null both for an unknown text and for a listed text whose file has gone; a lookup
	 * does not change the eviction order.
	 */
	public synchronized String getCache(String text){
		Long[] values = cacheHash.get(text);
		if(values!=null){
			String path = getCacheName(values[CACHE_ID]);
			if ( new File(path).exists()){
				return path;
			}
		}
		return null;
	}
	
	
	/**
	 * Rewrites the whole list file after a first line holding the marker and the current time.
	 * Each entry then takes two lines, "id,size" and the text, e.g. "1000,48000" then "hello", in
	 * map order so a reload keeps the same eviction order.
	 */
	private void saveCachList(){
		CRobotUtil.Debug(TAG, "saveCachList ");
		//キャッシュファイルの保存
		FileOutputStream fo = null;
        OutputStreamWriter ow = null;
		try{
			
			long id = Calendar.getInstance().getTimeInMillis();
			// false truncates the old list instead of appending to it.
			fo = new FileOutputStream(cachePath+cachefilename, false);
			ow = new OutputStreamWriter(fo, "UTF-8");
			ow.write(LAST_UPDATE+id+"\n");
			
			for ( String key : cacheHash.keySet()){
				// a text of several lines cannot be read back, so it is cached for this run only
				if(key.contains("\n") || key.contains("\r")) continue;
				CRobotUtil.Debug("TextToSpeechHost", "key:"+key);
				Long[] cacheparams = cacheHash.get(key);
				ow.write(cacheparams[CACHE_ID]+","+cacheparams[CACHE_FILE_SIZE]+"\n"+key+"\n");
				CRobotUtil.Debug("TextToSpeechHost", key+" : "+cacheparams[CACHE_ID]+" : "+cacheparams[CACHE_FILE_SIZE] );
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// The writer is closed before the stream so its buffered characters are flushed into
			// the file first.
			if(ow != null){
				try {
					ow.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if( fo != null){
				try {
					fo.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	//...Load the TTS cache size from tts.conf							//
	//...tts.conf is copied from tts.conf.def if it does not exist		//
	//////////////////////////////////////////////////////////////////////
	private void LoadProperties(){
		CRobotUtil.Debug(TAG, "LoadProperties ");
		// The default file is copied only when tts.conf is missing. If the copy fails, opening
		// tts.conf fails too, the error is printed and CacheSize keeps its value.
		if( !new File(urlsetfile).exists()){
			try {
				Files.copy(new File(urlsetfile_def).toPath(), new File(urlsetfile).toPath(), StandardCopyOption.COPY_ATTRIBUTES ,StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
			Properties prop = new Properties();
			try {
				try (FileInputStream in = new FileInputStream(new File(urlsetfile))) {
					prop.load(in);
				}
				// The setting is in MB. For example, "50" becomes 50,000,000 bytes, and "500" is
				// capped at 300,000,000. Without it the size stays as it is.
				String tmp = prop.getProperty("cacheMaxSize");
				if(tmp != null){ CacheSize = Long.parseLong(tmp) * 1000000;}// MB -> bytes
				CRobotUtil.Log(TAG, "set TTS cache size = " + CacheSize);
				// The cap comes after the log line, so the logged value can be above the size in
				// use.
				if(CacheSize > CacheMaxSize)CacheSize = CacheMaxSize;
			       	
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	
	/**
	 * Rebuilds cacheHash from the list file, then deletes every file in the cache directory that
	 * no listed id with a positive size matched.
	 */
	private void loadCashList(){
		CRobotUtil.Debug(TAG, "loadCashList");
		if(cacheHash != null){
			cacheHash.clear();
		}else{
			cacheHash = new LinkedHashMapWithLimit<String, Long[]>();
		}
		
		
		//キャッシュディレクトリ内のファイル一覧(削除候補)
		ArrayList<String> removelist = new ArrayList<String>();
		File dir = new File(cachePath);
		// listFiles gives null when the directory is missing, and then nothing is queued for
		// deletion.
		File[] files = dir.listFiles();
		
		if(files != null){
			for(int i=0;i<files.length;i++){
				removelist.add(files[i].getAbsolutePath());
			}
		}
		
		//コンフィグファイルは無視
		removelist.remove(cachePath+cachefilename);
		
		for(String name : removelist){
			CRobotUtil.Debug(TAG, "removelist "+name);
		}
		
		
		//キャッシュファイルの読み込み
		
		if(new File(cachePath+cachefilename).exists()){

			BufferedReader reader = null;
			InputStreamReader inputReader = null;
			try {
				// The extra slash does not change which file is opened.
				inputReader = new InputStreamReader(new FileInputStream(cachePath+"/"+cachefilename), "UTF-8");
				reader = new BufferedReader(inputReader);

				String line = null;
				line = reader.readLine();
				// An empty list file returns here, after the finally block, so the deletion loop
				// at the end does not run and no files are removed.
				if(line == null){return;}		                
				// contains, not startsWith: the marker may appear anywhere in the first line.
				if(line.contains(LAST_UPDATE)){

					while ((line = reader.readLine()) != null) {
						
						String[] cacheDataAry = line.split(",");
						
						// A line that is not "id,size" is skipped and the next line is tried as a
						// record line, so a stray line shifts reading until a record line lines up
						// again.
						if(cacheDataAry !=null && cacheDataAry.length == 2){
							line = reader.readLine();
							
							// An entry with an empty text is dropped; its file stays in removelist
							// and is deleted.
							if(line !=null && line.length()>0){
								long id = Long.parseLong(cacheDataAry[0]);
								long filesize = Long.parseLong(cacheDataAry[1]);
								
								// This put can already evict older entries, and delete their
								// files, if the limit has shrunk since the list was written.
								cacheHash.put(line,new Long[]{id,filesize} );
								CRobotUtil.Debug("TextToSpeechHost", line+" : "+id+" : "+filesize );
								
								//キャッシュ一覧に記載されたファイルはremovelistから外す
								//サイズが0以下のものはremovelistに残し削除する
								if(filesize <= 0){
								}else{
									try {
										//キャッシュファイルでidが記録されていれば、一応存在はしたと判断(ファイルが存在するとは言っていない)
										for(String filePath: removelist){
											// The id is matched as a substring of the path and
											// only the first hit is removed. The break ends the
											// loop right after the remove, which a for-each over
											// the same list could not survive.
											if(filePath.indexOf(cacheDataAry[0])>=0){
												removelist.remove(filePath);
												break;
											}
										}
									}catch(Exception e){
										e.printStackTrace();
									}
								}
								
							}
						}

					} 
				}else{
					
					// A list without the marker gives an empty map while removelist is still full,
					// so every cache file is deleted below.
					cacheHash = new LinkedHashMapWithLimit<String, Long[]>();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();	
				// On a read error the partly filled map is replaced by an empty one, and files
				// already matched are kept on disk but no longer listed.
				cacheHash = new LinkedHashMapWithLimit<String, Long[]>();
			} catch (IOException e1) {
				e1.printStackTrace();	
				cacheHash = new LinkedHashMapWithLimit<String, Long[]>();
			}finally{
				if (reader != null) {
	                try {
	                    reader.close();
	                } catch (IOException e) {
	                	e.printStackTrace();
	                }
	            }
				if (inputReader != null) {
	                try {
	                	inputReader.close();
	                } catch (IOException e) {
	                	e.printStackTrace();
	                }
	            }
			}
		}
		
		//キャッシュファイルに記載されていないものはファイルはあるが不要なので削除
		for(String name : removelist){
			
			CRobotUtil.Debug("TextToSpeechHost", "delete "+name );
			new File(name).delete();
		}
	}
	
	/**
	 * Uses the current time in milliseconds as the id. Writing a text that is already cached gives
	 * it a new id and file but keeps its old place in the eviction order; the old file is left on
	 * disk until the next load deletes it as unlisted.
	 */
	public synchronized void writeCache(String text,String textRamFile){
		
		long id = Calendar.getInstance().getTimeInMillis();
		try {
			
			
			File fromfile = new File(textRamFile);
			File tofile = new File(getCacheName(id));
			// A file with the same id can only come from a write in the same millisecond; it is
			// removed before the copy.
			if(tofile.exists()){
				tofile.delete();
			}
			CRobotUtil.Debug("TextToSpeechHost", "[writeCache] text:"+text+ " src:"+textRamFile +" dist:"+ getCacheName(id));
			Files.copy(fromfile.toPath(), tofile.toPath(),StandardCopyOption.REPLACE_EXISTING);
			
			// The size is read from the source file, and this put is where eviction can happen.
			cacheHash.put(text, new Long[]{id,new File(textRamFile).length()});
			
			// The list is saved after every successful write; if the copy fails, neither map nor
			// list changes.
			saveCachList();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	private String getCacheName(long num ){
		// With the default path and id 1000 this gives "/var/sota/tts//1000.wav"; the doubled
		// slash still names the same file.
		return cachePath+"/"+num+".wav";
	}
	
}
