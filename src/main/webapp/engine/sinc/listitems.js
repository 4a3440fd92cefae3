// 多行明细和数据列表部件的行计算：new LineFormula("FD[目标]=由FD[字段]组成的表达式", 小数位数, 先运行的函数)
// 在某行的字段改变时算出各行的目标；addSum(new sumFormula(字段, 合计元素, 小数位数))加上一列的合计。
// 数字由validInput.js的toFloat取得
function __round(v, precision)
{
	return precision == null || isNaN(precision) ? v : v.toFixed(precision);
}
function LineFormula(formula, precision, fireEventName)
{
	var pos = formula.indexOf("=");
	this.target = formula.substring(0, pos).replace(/^\s*FD\[|\]\s*$/g, "");
	this.expression = formula.substring(pos + 1);
	this.precision = precision;
	this.fireEventName = fireEventName;
	this.sums = [];
}
LineFormula.prototype.init = function()
{
	var self = this;
	var names = this.expression.match(/FD\[[^\]]+\]/g) || [];
	for(var i = 0; i < names.length; i++)
	{
		for(var j = 0, e = document.getElementsByName(names[i].slice(3, -1)); j < e.length; j++)
		{
			e[j].onchange = function()
			{
				self.calculateAll();
			};
		}
	}
};
LineFormula.prototype.addSum = function(sum)
{
	this.sums.push(sum);
};
LineFormula.prototype.calculateAll = function()
{
	if(typeof(window[this.fireEventName]) == "function") window[this.fireEventName]();
	for(var i = 0, t = document.getElementsByName(this.target); i < t.length; i++)
		t[i].value = __round(eval(this.expression.replace(/FD\[([^\]]+)\]/g, "toFloat(document.getElementsByName('$1')[" + i + "].value)")), this.precision);
	for(var i = 0; i < this.sums.length; i++)
		this.sums[i].calculate();
};
function sumFormula(field, target, precision)
{
	this.field = field;
	this.target = target;
	this.precision = precision;
}
sumFormula.prototype.calculate = function()
{
	for(var i = 0, s = 0, e = document.getElementsByName(this.field); i < e.length; i++)
		s += toFloat(e[i].value);
	var t = document.getElementById(this.target) || document.getElementsByName(this.target)[0];
	if(t != null && /^(INPUT|TEXTAREA)$/.test(t.tagName)) t.value = __round(s, this.precision);
	else if(t != null) t.innerHTML = __round(s, this.precision);
};
