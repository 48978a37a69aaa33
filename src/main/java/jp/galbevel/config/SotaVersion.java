/*
 * Speaks the software version: it makes sure the version file exists, reads its first line, and
 * plays an intro clip, one clip per character, and a closing clip.
 */
package jp.galbevel.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.tool.ConfigUtils;

public class SotaVersion extends SotaConfigBase {

    public SotaVersion(SotaConfigExecListener listener) {
        super(listener);
    }

    @Override
    public boolean proc() {
        // saveVersionFile is called first so the reader below has a file to open.
        if(!(new File("/home/galbevel/vstonemagic/version")).exists()){
            ConfigUtils.saveVersionFile();
        }

        BufferedReader br=null;
        try {
            br = new BufferedReader(new FileReader("/home/galbevel/vstonemagic/version"));
            String ret;
            // An empty file yields null and nothing is played; proc still returns true, even after
            // read errors.
            if((ret=br.readLine())!=null){
                CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/"+"my_version_is.wav");

                String sub;
                // Each character maps to a clip of the same name, with '.' spoken as dot, so
                // '2.1.0' plays 2, dot, 1, dot, 0.
                for(int i=0;i<ret.length();i++){
                    sub=ret.substring(i, i+1);
                    if(sub.contains(".")){
                        sub="dot";
                    }
                    CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/"+sub+".wav");
                }
                CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/"+"serialcode_desu.wav");
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(br!=null) br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

}
