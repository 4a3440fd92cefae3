/*
 * Runs one shared background thread that delivers queued A_MessageProcess jobs. Callers add jobs
 * under a lock on the list, and run polls every ten seconds, sending at most one job per pass.
 */
package net.gartania.engine.common;

import java.util.ArrayList;

public class MessageQueue extends Thread
{
    private static MessageQueue msg = new MessageQueue();
    private ArrayList queue = new ArrayList();
    private boolean _run = false;
    private MessageQueue(){}
    public static MessageQueue getInstance()
    {
        return msg;
    }
    public boolean isRun()
    {
        return _run;
    }
    public void setRun(boolean run)
    {
        this._run = run;
    }
    public void addMessageProcess(A_MessageProcess message)
    {
        synchronized(queue){
            queue.add(message);
        }
    }
    public void run()
    {
        while(true){
            if(queue.size() > 0){
                // Takes the most recently added job first. It is removed only after doSend
                // returns, so a job that throws stays queued and is retried on a later pass.
                A_MessageProcess message = (A_MessageProcess)queue.get(queue.size() - 1);
                try{
                    message.doSend();
                    synchronized(queue){
                        queue.remove(message);
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            try{
                this.sleep(10000);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
