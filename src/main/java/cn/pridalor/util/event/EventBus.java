/*
 * Keeps a static map from key to listeners; publish calls each listener for a key synchronously,
 * on the caller's thread and in subscription order.
 */
package cn.pridalor.util.event;

import cn.pridalor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventBus {
    static HashMap<String,ArrayList<MessageListener>> listeners = new HashMap<>();

    public static void publish(String key){
        publish(key,null);
    }

    /**
     * Ignores an empty key or a null listener, and adds a listener at most once per key, judged by
     * equals.
     */
    public static void subscribe(String key,MessageListener listener){
        if(StringUtil.isEmpty(key)){
            return;
        }
        if(listener == null){
            return;
        }
        ArrayList<MessageListener> listenerList = null;
        if(listeners.containsKey(key)){
            listenerList = listeners.get(key);
        }else{
            listenerList = new ArrayList<>();
            listeners.put(key,listenerList);
        }

        if(!listenerList.contains(listener)){
            listenerList.add(listener);
        }
    }

    public static void publish(String key,Object msg){
        if(StringUtil.isEmpty(key)){
            return;
        }
        if(!listeners.containsKey(key)){
            return;
        }
        List<MessageListener> listenerList = listeners.get(key);

        // The size is re-read on each pass, so a listener subscribed to this key during dispatch
        // is also called in this pass.
        for(int i=0;i<listenerList.size();i++){
            MessageListener listener = listenerList.get(i);
            listener.onMessage(msg);
        }
    }
}
