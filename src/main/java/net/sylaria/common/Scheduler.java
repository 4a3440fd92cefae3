/*
 * Loads background jobs described in /WEB-INF/task.xml and drives their lifecycle through one
 * shared instance. A caller first obtains the instance with getInstance, which stores the servlet
 * context that init needs for reading the file and for passing to each job. init builds each job
 * by reflection from a task's class attribute, gives it the task's name and trigger text, then
 * calls init on every loaded job. destroy later calls destroy on the same jobs in the same order.
 * Failures are printed or silently swallowed rather than thrown.
 */
package net.sylaria.common;

import java.net.URL;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sylaria.util.Configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Scheduler
{
    /**
     * Created eagerly, so getInstance never returns null; it is also the lock object in
     * getInstance.
     */
    private static Scheduler scheduler = new Scheduler();
    /**
     * Stays null until a first job is added, which is what makes init skip parsing on later calls.
     */
    private ArrayList jobs = null;
    private ServletContext context = null;
    
    Configuration conf = Configuration.getInstance();

	private Scheduler()
	{
	}
	
	public static Scheduler getInstance(ServletContext context)
	{
		synchronized(scheduler)
		{
			// Each call overwrites the stored context, so init and later job inits use whichever
			// context was passed last.
			scheduler.context = context;
	    }
		
		return scheduler;
	}

	public void init()
	{
	    //读task.xml文件
        if(jobs == null) //init jobs.
        {
        	// Parsing runs only while no job is loaded; a file that yields no jobs is parsed again
        	// on every init call.
        	Document doc = null;
            // Any exception here stops reading the remaining tasks, but jobs already added are
            // kept and still initialised below.
            try
            {
                // A missing resource returns null, and the resulting exception on openStream is
                // swallowed by the outer catch.
                URL url = context.getResource("/WEB-INF/task.xml");
                InputSource xmlInp = new InputSource(url.openStream());

                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                // Together with the next two lines this keeps the parser from pulling in external
                // entities referenced by the file.
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                docBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
                
                doc = parser.parse(xmlInp);
                
                Element root = doc.getDocumentElement();
                root.normalize();
                
                // Matches task elements at any depth below the root, in document order.
                NodeList nl = root.getElementsByTagName("task");
                
                for(int i=0; i<nl.getLength(); i++)
                {
                	Node n = nl.item(i);
                	if(n.getNodeType()!= Node.ELEMENT_NODE)
                	{
                		continue;
                	}
                	
                	Element el = (Element)n;
                	
                	String name = el.getAttribute("name");
                    String className = el.getAttribute("class");
                    
                    I_Job job = null;
                    try
                    {
                        // The class needs a no-argument constructor; an unknown class, or one not
                        // implementing I_Job at the cast, leaves job null so the task is skipped.
                        Object o = Class.forName(className).newInstance();
                        job = (I_Job)o;
                    }
                    catch(Exception ex1)
                    {
                        ex1.printStackTrace();
                    }
                    if(job != null)
                    {
                        job.setJobName(name);
                        if(el.hasChildNodes())  //task节点里面的各项内容。
                        {
                            NodeList list = el.getChildNodes();
                            for(int y=0; y<list.getLength(); y++)
                            {
                            	Node tempNode = list.item(y);
                            	if(tempNode.getNodeType() == Node.ELEMENT_NODE)
                            	{
                            		// Only direct trigger children are read; with several, the
                            		// last one's value wins.
                            		if(tempNode.getNodeName().equals("trigger"))
                            		{
                            			if(tempNode.getChildNodes().getLength() > 0)
                            			{
                            				// Takes the value of the first child only, so for a
                            				// trigger element whose first child is text, that text
                            				// is the trigger.
                            				String trigger = tempNode.getChildNodes().item(0).getNodeValue();
                            				job.setTrigger(trigger);
                            			}
                            		}
                            	}                            	
                            }
                        }
                        
                        if(this.jobs == null)
                        {
                            this.jobs = new ArrayList();
                        }
                        if(conf.isDebug())
                        {
                        	System.out.println(new StringBuffer("添加后台任务：[").append(name).append("]").toString());
                        }
                        // Jobs keep file order, which is the order used by init and destroy.
                        this.jobs.add(job);
                    }
                }
            }
            catch(Exception e)
            {}
        }
        
        //do the init.
        if(this.jobs!=null && this.jobs.size()>0)
        {
            for(int i=0; i<this.jobs.size(); i++)
            {
                I_Job job = (I_Job)this.jobs.get(i);
                try
                {
                    // Each job's exception is swallowed so one failing job does not stop the rest
                    // from starting.
                    job.init(this.context);
                }
                catch(Exception e)
                {}
            }
        }
		
	}
	
	/**
	 * The job list is left in place, so a later init skips parsing and re-initialises the same
	 * objects.
	 */
	public void destroy()
	{
        if(this.jobs!=null && this.jobs.size()>0)
        {
            for(int i=0; i<this.jobs.size(); i++)
            {
                I_Job job = (I_Job)this.jobs.get(i);
                try
                {
                    job.destroy();
                }
                catch(Exception e)
                {}
            }
        }
	}
}
