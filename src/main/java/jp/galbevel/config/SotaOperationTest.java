/*
 * Runs an operation test. If ConfigUtils.mountsda succeeds, it runs /mnt/factory_check.sh and then
 * tries to unmount. Otherwise it starts a test jar in the operation_test directory, using
 * servosoundtest_commu.jar when present, and prints the jar's merged output once that output ends.
 * proc always returns false.
 */
package jp.galbevel.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.tool.ConfigUtils;

public class SotaOperationTest extends SotaConfigBase{

    public SotaOperationTest(SotaConfigExecListener listener){
        super(listener);
    }

    static boolean D = true;
    static final String TAG = "SotaUpdate";

    public static void main(String[] args) {
        SotaOperationTest up = new SotaOperationTest(null);
        up.exec();
    }

    public boolean proc(){
        //まずUSBをmountできるかどうかチェック
        if( ConfigUtils.mountsda() ){
            ConfigUtils.run_sh(new File("/mnt/factory_check.sh"));
            // Up to 10 unmount attempts 1 s apart, stopping at the first success. Nothing is
            // reported if all of them fail.
            for(int i=0;i<10;i++){
                if(ConfigUtils.umountsda()){
                    break;
                }else{
                    CRobotUtil.wait(1000);
                }
            }
        }else{
            File commutest = new File("/home/galbevel/vstonemagic/operation_test/servosoundtest_commu.jar");
            String[] cmds;
            // Existence is checked by absolute path. The command names the jar relative to the
            // working directory set below.
            if(commutest.exists())
                cmds = new String[]{"java","-Dfile.encoding=UTF8","-Djava.library.path=/usr/local/share/OpenCV/java/","-jar","servosoundtest_commu.jar","&"};
            else
                cmds = new String[]{"java","-Dfile.encoding=UTF8","-Djava.library.path=/usr/local/share/OpenCV/java/","-jar","servosoundtest.jar","&"};

            ProcessBuilder b= new ProcessBuilder(cmds);
            //エラーストリームと標準出力を1つに 
            b.redirectErrorStream(true);
            StringBuffer ret = new StringBuffer();
            BufferedReader reader = null;
            try {
                File dir = new File("/home/galbevel/vstonemagic/operation_test");
                b.directory(dir);
                Process p = b.start();
                reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = null;
                // Reading until end of stream blocks until the child closes its output, so proc
                // does not return before then.
                while ((line = reader.readLine()) != null) {
                    ret.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Prints the collected output, which is empty if the process could not start.
            System.out.println(ret);
        }
        return false;
    }
}
