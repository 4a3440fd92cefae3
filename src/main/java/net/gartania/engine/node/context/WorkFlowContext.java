/*
 * Exposes a workflow's transitions to a looping HTML unit. A key "index:var" selects the
 * transition whose position is held in the loop variable var. While a transition is selected,
 * name, id and url describe it; "parent:" clears the selection, and other keys fall back to maps.
 * setOperationUrl may prepend a save-button entry, which shifts every real transition up by one
 * position.
 */
package net.gartania.engine.node.context;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.common.I_WorkFlow;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.control.WorkFlowComponent;

/**
 * <p>文件名：WorkFlowContext.java</p>
 * <p>功能说明：工作流操作样式HTML单元的上下文，按流程流向循环输出：</p>
 * <ul>
 * <li>length：流向个数(设置了保存按钮且首个流向不是结束流向时，保存按钮为第一个流向)</li>
 * <li>index:循环变量：移到该下标的流向；parent:：回到流向列表</li>
 * <li>name：流向名称；id：下一节点Id；url：点击流向时执行的脚本</li>
 * </ul>
 */
public class WorkFlowContext extends CommonContext {

	private I_WorkFlow wf = null;

	private WorkFlowComponent component = null;

	/**
	 * 部件名称
	 */
	private String name = null;

	/**
	 * 选择处理人时附加的参数
	 */
	private String para = null;

	private String selectUserUrl = null;

	private I_WorkFlow.Transition[] transitions = null;

	/**
	 * 保存按钮是否为第一个流向
	 */
	private boolean isAddSaveButton = false;

	/**
	 * 当前流向，为空表示位于流向列表
	 */
	private I_WorkFlow.Transition current = null;

	private int currentIndex = -1;

	public WorkFlowContext(I_WorkFlow wf, WorkFlowComponent component, String name, String para) {
		this.wf = wf;
		this.component = component;
		this.name = name;
		this.para = para == null ? "" : para;
		// Until setOperationUrl runs, transitions are exactly those returned by the workflow, with
		// no save entry.
		this.transitions = wf.getTransitions();
	}

	/**
	 * 设置选择处理人的地址及保存按钮名称
	 */
	public void setOperationUrl(String selectUserUrl, String saveButton) {
		this.selectUserUrl = selectUserUrl;
		I_WorkFlow.Transition[] trans = wf.getTransitions();
		isAddSaveButton = false;
		// Example: with three transitions, a first transition whose next node id is not "-1" and a
		// non-empty save button name, there are four entries. Index 0 is then the save entry,
		// which carries only a name.
		if (trans != null && trans.length > 0 && !"-1".equals(trans[0].getNextNodeId())
				&& saveButton != null && !saveButton.equals("")) {
			isAddSaveButton = true;
			I_WorkFlow.Transition[] trans1 = new I_WorkFlow.Transition[trans.length + 1];
			System.arraycopy(trans, 0, trans1, 1, trans.length);
			trans1[0] = new I_WorkFlow.Transition();
			trans1[0].setName(saveButton);
			trans = trans1;
		}
		transitions = trans;
	}

	public Object get(String key) {
		if (key == null)
			return null;
		// Reserved names match without regard to case, while maps is still read with the key as
		// given.
		String _key = key.toLowerCase();
		if (_key.equals("length")) {
			return new Integer(transitions == null ? 0 : transitions.length);
		}
		if (_key.startsWith("index:")) {
			Object o = maps.get(key.substring(6));
			if (o == null)
				return null;
			// The loop variable must hold a Number; any other type raises ClassCastException.
			int index = ((Number) o).intValue();
			// An index outside the array clears the selection, so name, id and url then fall
			// through to maps.
			if (transitions != null && index >= 0 && index < transitions.length) {
				current = transitions[index];
				currentIndex = index;
			} else {
				current = null;
				currentIndex = -1;
			}
			return current;
		}
		if (_key.startsWith("parent:")) {
			current = null;
			currentIndex = -1;
			return null;
		}
		if (current != null) {
			if (_key.equals("name")) {
				return current.getName();
			}
			if (_key.equals("id")) {
				return current.getNextNodeId();
			}
			if (_key.equals("url")) {
				return getScript();
			}
		}
		return maps.get(key);
	}

	/**
	 * 当前流向的点击脚本，与部件默认生成的操作菜单一致
	 */
	private String getScript() {
		StringBuffer sb = new StringBuffer();
		if (isAddSaveButton && currentIndex == 0) {
			// The save entry submits with an empty transition name.
			sb.append("submitWorkFlow(null,'").append("','").append(name).append("',true)");
		} else if (current.isTaskNode()) {
			// Task nodes build a select-user URL from selectUserUrl, the next node id, "&", the
			// workflow id parameter and para, in that order.
			sb.append("submitWorkFlow('").append(selectUserUrl).append(current.getNextNodeId()).append("&")
					.append(component.getworkFlowIdPara()).append("=").append(wf.getWorkFlowId()).append(para)
					.append("','").append(current.getName()).append("','").append(name).append("',true)");
		} else if ("-1".equals(current.getNextNodeId())) {
			// A next node id of "-1" opens a small new window at the context path plus the next
			// node name.
			TemplateContext context = component.getTemplatePara().getContext();
			HttpServletRequest request = context == null ? null : context.getRequest();
			sb.append("window.open('").append(request == null ? "" : request.getContextPath())
					.append(current.getNextNodeName()).append("','_blank','").append("width=100px,height=100px')");
		} else {
			sb.append("submitWorkFlow(null,'").append(current.getName()).append("','").append(name).append("',true)");
		}
		return sb.toString();
	}
}
