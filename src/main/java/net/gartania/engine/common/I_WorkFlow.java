/*
 * Workflow contract: init binds a TemplateContext, a WorkFlowComponent and a workflow id together
 * with reinit and post flags; setters hold the workflow and instance ids, recipients and
 * description, getTransitions reports routes as Transition objects, and transition acts on a named
 * action.
 */
package net.gartania.engine.common;

import net.gartania.engine.control.WorkFlowComponent;

public interface I_WorkFlow {
	/**
	 * The method name as a bare string; the next constant wraps the same name in double
	 * underscores.
	 */
	public final static String INSTANCE_CONVERT_METHOD = "convInstanceId";
	public final static String ISCALL_INSTANCE_CONVERT_METHOD = "__convInstanceId__";
	public final static String TASK_INSTANCE_ID = "_TASK_INSTANCE_ID_";
	public final static String TASK_NAME = "__TASK_NAME__";
	public final static String TASK_ID = "__TASK_ID__";
	public final static String SUBMIT_JAVASCRIPT = "_submit_javascript_";
	public final static String ACTION_NAME = "__ACTION_NAME__";
	/**
	 * These three action names begin with "$", which sets them apart textually from the
	 * underscore-delimited keys above.
	 */
	public final static String TEMP_SAVE_ACTION_NAME = "$END";
	public final static String TEMP_BACK_ACTION_NAME = "$BCACK";
	public final static String TEMP_REJECT_ACTION_NAME = "$REJECT";

	public void init(TemplateContext context, WorkFlowComponent flowComponent,
			String workFlowId, boolean isReinit, boolean isPost) throws Exception;

	public String getWorkFlowId();

	public void setWorkFlowId(String workFlowId);

	public String getInstanceId();

	public void setInstanceId(String instanceId);

	/**
	 * 获取路由信息
	 * @return Transition[]
	 */
	public Transition[] getTransitions();

	public void setRecipients(String recipients);

	public void setDescription(String description);

	public void transition(String actionName) throws Exception;

	/**
	 * Declared inside an interface, so it is implicitly public and static; it can be created
	 * without any I_WorkFlow instance, and its fields stay null or false until their setters run.
	 */
	public class Transition {
		private String name = null;
		private String nextNodeName = null;
		private String nextNodeId = null;
		private boolean isTaskNode = false;

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}

		public void setNextNodeName(String nextNodeName) {
			this.nextNodeName = nextNodeName;
		}

		public String getNextNodeName() {
			return this.nextNodeName;
		}

		public void setNextNodeId(String nextNodeId) {
			this.nextNodeId = nextNodeId;
		}

		public String getNextNodeId() {
			return this.nextNodeId;
		}

		public void setTaskNode(boolean isTaskNode) {
			this.isTaskNode = isTaskNode;
		}

		public boolean isTaskNode() {
			return this.isTaskNode;
		}
	}
}
