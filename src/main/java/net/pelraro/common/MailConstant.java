package net.pelraro.common;

/**
 * 描述: 邮件格式的公共常量
 */
public interface MailConstant
{
	/**回车换行符**/
	byte[] CRLF = {13, 10};

	/**RFC 822 日期中的星期名称，按 Calendar.DAY_OF_WEEK - 1 取值**/
	String[] WEEKS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

	/**RFC 822 日期中的月份名称，按 Calendar.MONTH 取值**/
	String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
}
