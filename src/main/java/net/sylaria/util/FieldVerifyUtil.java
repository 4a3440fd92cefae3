/*
 * Validates form field values: character length, integer and floating-point ranges, email syntax
 * and 15- or 18-character identity card numbers. Every check except isValidEmail returns null on
 * success and otherwise a Chinese message describing the failure. checkIdCard turns its input into
 * 17 digits and passes the birth-date slice to isValidDate. isValidDate calls isValidYear,
 * isValidMonth and isValidDay before applying days-per-month rules. checkIdCard then recomputes
 * the weighted check character and compares it with the input.
 */
package net.sylaria.util;

import java.util.regex.Pattern;

public class FieldVerifyUtil {
	public final static int EXPRESSION_TYPE_FUNCTION = 1;
	/**
	 * getVerifyExpType turns these two codes into display labels; any other int gets the "错误类型"
	 * label.
	 */
	public final static int EXPRESSION_TYPE_REGULAR = 2;

	private final static String EXP_EMAIL = "^([a-zA-Z0-9_-])+(\\.[a-zA-Z0-9_-]+)*@([a-zA-Z0-9_-])+(\\.[a-zA-Z0-9_-]+)*$";

	// 身份证前17位各位的加权因子
	private final static int[] Wi = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	// 余数对应的校验码
	private final static String[] arrVerifyCode = {"1", "0", "x", "9", "8", "7", "6", "5", "4", "3", "2"};

	public static String getVerifyExpType(int type) {
		if (type == EXPRESSION_TYPE_FUNCTION) {
			return "函数";
		} else if (type == EXPRESSION_TYPE_REGULAR) {
			return "正则表达式";
		} else {
			return "错误类型";
		}
	}

	/**
	 * 验证字符串的字符长度
	 * 
	 * @param value
	 * @param min
	 * @param max
	 * @return
	 */
	public static String validCharCount(String value, int min, int max) {
		// A bound of zero or less turns that side of the check off; e.g. min 0, max 10 and a
		// 12-character value skip the first test and return "大于10个字符".
		if (min > 0) {
			if (value.length() < min) {
				return new StringBuffer("小于").append(min).append("个字符").toString();
			}
		}

		if (max > 0) {
			if (value.length() > max) {
				return new StringBuffer("大于").append(max).append("个字符").toString();
			}
		}

		return null;
	}

	//integer验证
	public static String validNumericRange(long value, long min, long max) {
		// Both bounds are inclusive, so a value equal to min or max passes; the lower bound is
		// tested first.
		if (value < min) {
			return new StringBuffer("小于指定值").append(min).toString();
		}
		if (value > max) {
			return new StringBuffer("大于指定值").append(max).toString();
		}
		return null;
	}
	//integer验证
	public static String validNumericRange1(long value, long min) {
		if (value < min) {
			return new StringBuffer("小于指定值").append(min).toString();
		}
		return null;
	}
	//integer验证
	public static String validNumericRange2(long value, long max) {
		if (value > max) {
			return new StringBuffer("大于指定值").append(max).toString();
		}
		return null;
	}
	//float验证
	public static String validFloatRange(double value, double min, double max) {
		if (value < min) {
			// Appending a double prints whole bounds with a decimal part, so min 5 yields
			// "小于指定值5.0".
			return new StringBuffer("小于指定值").append(min).toString();
		}
		if (value > max) {
			return new StringBuffer("大于指定值").append(max).toString();
		}
		return null;
	}
	//float验证
	public static String validFloatRange1(double value, double min) {
		if (value < min) {
			return new StringBuffer("小于指定值").append(min).toString();
		}
		return null;
	}
	//float验证
	public static String validFloatRange2(double value, double max) {
		if (value > max) {
			return new StringBuffer("大于指定值").append(max).toString();
		}
		return null;
	}

              public static boolean isValidEmail(String value) {
		// Pattern.matches compiles the expression on every call and requires the whole string to
		// match, not just a substring.
		return Pattern.matches(EXP_EMAIL, value);
	}

  /**
   * 判断身份证号码的有效性，并检查号码和日期以及日期格式正确性
   *
   * @param strNumber
   * @return msg
   */
	
  public static String checkIdCard(String strNumber) {
      //身份证号码字符序列
      String ai = null;
      String strYear = null;
      String strMonth = null;
      String strDay = null;
      String message = null;

      //长度不是15位或18位， 不正确， 返回
      if (strNumber.length() != 15 && strNumber.length() != 18)  {
          return  "填写的身份证号码长度不正确，请重新填写!";
      }

      //如果是18位，去掉末位校验码
      if (strNumber.length() == 18) {
          // Dropping the 18th character, which may be a letter, leaves only the 17 positions that
          // must be digits and that feed the weighted sum.
          ai = strNumber.substring(0, 17);
      }
      else {
       //15位号码补上年份前缀19
        ai = strNumber.substring(0, 6) +"19" + strNumber.substring(6);
      }
      //如果不全为数字，返回
      if (!StringTools.isInteger(ai)) {
          return "身份证号码数字字符串不正确，请重新填写!";
      }

      //检验出生日期是否正确
      strYear = ai.substring(6, 10);
      strMonth = ai.substring(10, 12);
      strDay = ai.substring(12, 14);
      //检查生日日期是否正确
      //如果不正确，返回
      message = FieldVerifyUtil.isValidDate(strYear,  strMonth,  strDay);
      if (message != null) {
       return message;
      }

      //检查验证码是否正确
      //校验码校验算法
      //身份证前17位与加权因子相乘之和
      int TotalmulAiWi = 0;
      int modValue = 0;
      String strVerifyCode = null;

      for (int k = 0; k < 17; k++) {
          TotalmulAiWi = TotalmulAiWi +  Integer.parseInt(ai.substring(k, k + 1)) * Wi[k];
      }
      //用和数据除以11，取余数
      modValue = TotalmulAiWi % 11;
      //用余数去查找验证码表，得到相对应的验证码
      strVerifyCode =  arrVerifyCode[modValue];
      //计算得到的18位身份证号码
      ai = ai + strVerifyCode;
       //验证码不一致
      if (strNumber.length() == 18 && !strNumber.equalsIgnoreCase(ai)) {
       return "身份证号码"  + strNumber + "与正确的号码" +  ai +"不一致，请重新填写!";
      }

        //成功
      return null;
    }

    /**
     * 验证年
     *
     */
    private static String isValidYear(String psYear) {
        if (psYear == null || psYear.equals(""))  {
             return "身份证号码出生日期中年份为空，请重新填写!";
        }
        // 是否是数字
        if (!StringTools.isInteger(psYear)) {
            return "身份证号码出生日期中年份必须为数字，请重新填写!";
        }
        // 是否符合YYYY格式
        int nYear = Integer.parseInt(psYear, 10);
        // Four digits from the ID can never exceed 9999, so this mainly catches inputs from other
        // callers.
        if ((nYear < 0) || (nYear > 9999)) {
            return nYear +
                "身份证号码出生日期中年份必须为正常的正整数，请重新填写!";
        }
        return null;
    }

    /*
     * 验证月
     */
    private static boolean isValidMonth(String psMonth) {
        if (psMonth == null) {
            return false;
        }
        if (!StringTools.isInteger(psMonth)) {
            return false;
        }
        int nMonth = Integer.parseInt(psMonth, 10);
        // Only the 0–12 range is tested here; the days-per-month rules come later in isValidDate.
        if (nMonth < 0 || nMonth > 12) {
            return false;
        }
        return true;
    }

   /*
    * 验证日
    */
    private static boolean isValidDay(String psDay) {
        if (!StringTools.isInteger(psDay)) {
            return false;
        }
        int nDay = Integer.parseInt(psDay, 10);
        if (nDay < 0 || nDay > 31) {
            return false;
        }
        return true;
    }


  /*
   * 验证日期是否合法
   * @return 合法返回null，不合法返回错误信息
   */
  private static String isValidDate(String psYear, String psMonth,
                                   String psDay) {
      String message = null;
      // 空
      if  (psYear  == null || psMonth == null || psDay == null)  {
        return  "日期格式错误";
      }
      // 验证年是否符合YYYY格式
      if ((message  = FieldVerifyUtil.isValidYear(psYear)) != null) {
       return message;
      }

      // 验证月是否合法
      if (!isValidMonth(psMonth)) {
           return"月份格式错误";
      }

      if (!isValidDay(psDay)) {
           return "日格式错误";
        }
        // Reparsing cannot throw here because all three strings already passed the integer checks
        // above.
        int nYear = Integer.parseInt(psYear, 10);
        int nMonth = Integer.parseInt(psMonth, 10);
        int nDay = Integer.parseInt(psDay, 10);
        if (nDay < 1 || nDay > 31) {
           return "日格式错误，数值不在1-31之间";
        }
        if (nMonth == 2) { // 2月
            // 是否为闰年
            if (nYear % 400 == 0 || nYear % 4 == 0 && nYear % 100 != 0) {
                if (nDay < 1 || nDay > 29) { // 闰年有29天
                    return "日格式错误，闰年2月日数值在1-29之间";
                }
            } else {
                if (nDay < 1 || nDay > 28) { // 非闰年有28天
                    return  "日格式错误，非闰年2月日数值在1-29之间";
               }
            }
        } else { // 非2月
            // These are the 31-day months; every other month except February is capped at 30.
            if (nMonth == 1 || nMonth == 3 || nMonth == 5 || nMonth == 7 || nMonth == 8 || nMonth == 10 || nMonth == 12) {
               if (nDay < 1 || nDay > 31) {
                   return "日格式错误，数值在1-31之间";
                }
            } else {
                if (nDay < 1 || nDay > 30) {
                    return  "日格式错误";
                }
            }
        }
    return null;
  }

	public static void main(String args[]) throws Exception {
	}

}
