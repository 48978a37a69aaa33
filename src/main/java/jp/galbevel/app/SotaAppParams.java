/*
 * Holds one app's settings as passed to the constructor; SotaAppExec and SotaAppAlarm read them to
 * launch, schedule and name the app.
 */
package jp.galbevel.app;

/**
 * Settings for one app. type is "app" or "oneshot". trigger is "time" or "date", with its value
 * in triggeroption. exec_prop holds space-separated JVM arguments.
 */
public class SotaAppParams {
    private String name;
    private String exec;
    private String exec_prop;
    private String dir;
    /**
     * Read directly by SotaAppExec.getTitleSoundPath(); null there means a TTS or position-based
     * sound is used.
     */
    String soundfile;
    private String type;
    private String trigger;
    /**
     * Read directly by SotaAppAlarm.getIterator(): "HH:mm,day,..." for the time trigger, with days
     * such as mon or sun, and "yyyy/MM/dd HH:mm" for the date trigger.
     */
    public String triggeroption;
    String pid;

    /**
     * Stores each value as given, without checks; nulls are accepted.
     */
    public SotaAppParams(String _name, String _exec, String _exec_prop, String _dir,String _soundfile,String _type,String _trigger,String _triggeroption){
        setName(_name);
        setExec(_exec);
        setExec_prop(_exec_prop);
        setDir(_dir);
        soundfile=_soundfile;
        setType(_type);
        setTrigger(_trigger);
        triggeroption=_triggeroption;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExec_prop() {
        return exec_prop;
    }

    public void setExec_prop(String exec_prop) {
        this.exec_prop = exec_prop;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExec() {
        return exec;
    }

    public void setExec(String exec) {
        this.exec = exec;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }
}
