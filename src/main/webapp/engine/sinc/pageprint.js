// 设计页面的打印按钮调用的_doPrint()：由浏览器打印页面
function _doPrint()
{
	window.print();
}
