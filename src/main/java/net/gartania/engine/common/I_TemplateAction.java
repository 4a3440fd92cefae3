/*
 * Callback contract for actions attached at four points around template submit and display, each
 * named by an int code, with result codes telling the caller whether to continue or stop.
 */
package net.gartania.engine.common;

public interface I_TemplateAction {
	public final static String QUERY_DYNAMIC_TITLE = "$_query_dynamic_title";
	public final static int ACTION_BEFORE_SUBMIT = 1;
	public final static int ACTION_AFTER_SUBMIT = 2;
	public final static int ACTION_BEFORE_TEMPLATE_SHOW = 3;
	public final static int ACTION_AFTER_TEMPLATE_SHOW = 4;
	public final static int SUCCESS = 1; // 继续执行，并返回成功功
	public final static int END = 10; // 终止执行，并返回成功
	public final static int FAILURE = -1; // 终止执行,并返回失败
	/**
	 * Lists the four ACTION_ codes, 1 to 4, in order; the trailing comma is legal and adds no
	 * element.
	 */
	public final static int[] SUPPORT_ACTION = {ACTION_BEFORE_SUBMIT,
		ACTION_AFTER_SUBMIT, ACTION_BEFORE_TEMPLATE_SHOW,
		ACTION_AFTER_TEMPLATE_SHOW,};

	/**
	 * 执行动作回调方法，返回SUCCESS继续执行，END终止执行并返回成功，
	 * FAILURE终止执行并返回失败
	 * @param templateContext TemplateContext
	 * @return int
	 * @exception Exception
	 */
	public int execute(TemplateContext templateContext) throws Exception;

	/**
	 * 如果执行execute出现异常，会通过此方法获取出错内容
	 * @return String
	 */
	public String getErrorMessage();

}
