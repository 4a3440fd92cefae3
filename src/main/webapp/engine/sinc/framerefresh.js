// 框架模板(FrameTemplateParser)的页面：框架frametop或framebottom保存或删除后(其表单由postdata.jsp应答)，
// 另一框架回到其页面(theFrameTop、theFrameBottom)，以显示提交的内容
function frameRefresh(name)
{
	var other = name == "frametop" ? "framebottom" : "frametop";
	var url = name == "frametop" ? window.theFrameBottom : window.theFrameTop;
	if(/\/postdata\.jsp$/.test(frames[name].location.pathname) && url != null && frames[other] != null) frames[other].location = url;
}
for(var __f = document.querySelectorAll("iframe[name=frametop],iframe[name=framebottom],frame[name=frametop],frame[name=framebottom]"), __i = 0; __i < __f.length; __i++)
{
	__f[__i].addEventListener("load", function()
	{
		frameRefresh(this.name);
	});
}
