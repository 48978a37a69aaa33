/*
 * Base for configuration tasks that run synchronously. exec notifies an optional listener's
 * onStart, runs the subclass's proc, then notifies onStop and returns proc's result. A null
 * listener skips both callbacks.
 */
package jp.galbevel.config;

import java.util.EventListener;

public abstract class SotaConfigBase {

    public interface SotaConfigExecListener extends EventListener {
        public void onStart(SotaConfigBase config);
        public void onStop(SotaConfigBase config);
    }

    public SotaConfigBase(SotaConfigExecListener listener){
        this.listener = listener;
    }
    public abstract boolean proc();
    //同期処理
    public boolean exec(){
        boolean b;
        doBeforeStart();
        b = proc();
        doBeforeStop();
        return b;
    }
    SotaConfigExecListener listener = null;

    public void setListener(SotaConfigExecListener listener){
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    private void doBeforeStart() {
        if(listener != null) listener.onStart(this);
    }
    private void doBeforeStop() {
        if(listener != null) listener.onStop(this);
    }
}
