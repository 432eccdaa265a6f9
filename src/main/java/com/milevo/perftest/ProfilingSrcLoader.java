/*
 * Takes a key, a first source and a uuid. If ProfilingSource loads the first source with result 0,
 * it loads each ';'-separated entry of PerfLib.perfList(uuid), adds each success to
 * perftestAPI.loadedCount, then passes that count to perfSrcDelete.
 */
package com.milevo.perftest;

import android.os.AsyncTask;

public class ProfilingSrcLoader extends AsyncTask <String, Integer, String>{

	private int profilingLoader(String RSAKey, String source, String uuid){
		int loadFlag = -1;
		ProfilingSource loadSrc = new ProfilingSource();
		loadFlag = loadSrc.loader(RSAKey, source, uuid);
		
		return loadFlag;
	}

	@Override
	protected String doInBackground(String... params) {
		perftestAPI.loadBatchSize = 32;
		if(profilingLoader(params[0], params[1], params[2]) == 0){
			String listString = PerfLib.perfList(params[2]);
			if(!listString.equals("")){
				String listArray[] = listString.split(";");
				for(int i = 0; i < listArray.length; i++){
					if(profilingLoader(params[0], listArray[i], params[2]) == 0){
						perftestAPI.loadedCount++;
					} else {
						// Stops at the first failure: for "a;b;c" with b failing, only a is
						// counted.
						break;
					}
				}
			}
			PerfLib.perfSrcDelete(perftestAPI.loadedCount);
		}
		
		return null;
	}
}
