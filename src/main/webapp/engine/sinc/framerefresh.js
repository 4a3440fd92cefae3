// The page of a frame template (FrameTemplateParser): when the frame frametop or framebottom has saved or deleted (its form
// answered by postdata.jsp), the other frame goes back to its page (theFrameTop, theFrameBottom) to show what was submitted.
function frameRefresh(name) {
	var other = name == "frametop" ? "framebottom" : "frametop", url = name == "frametop" ? window.theFrameBottom : window.theFrameTop;
	if (/\/postdata\.jsp$/.test(frames[name].location.pathname) && url != null && frames[other] != null) frames[other].location = url;
}
for (var __f = document.querySelectorAll("iframe[name=frametop],iframe[name=framebottom],frame[name=frametop],frame[name=framebottom]"), __i = 0; __i < __f.length; __i++)
	__f[__i].addEventListener("load", function () { frameRefresh(this.name); });
