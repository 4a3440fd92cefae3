/*
 * Contract for a job run inside a servlet application. It receives the ServletContext on init and
 * execute, is released by destroy, and carries a trigger string and a job name.
 */
package net.sylaria.common;

import javax.servlet.ServletContext;

public interface I_Job {
	
    public void execute(ServletContext context)throws Exception;
    
    public void init(ServletContext context)throws Exception;
    
    public void destroy()throws Exception;
    
    public void setTrigger(String trigger);
    /**
     * 获得某个作业任务名称
     * @return
     */
    public String getJobName();
    /**
     * 设置某个作业任务名称
     * @param jobName
     */
    public void setJobName(String jobName);
 

}
