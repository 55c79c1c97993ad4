// Web client (application.type=5): Run does what a web client plug-in does to put jQuery on the page: it adds the
// jQuery header contributors through the page contributor. The page is then rendered again, with both scripts.
function onAction()
{
	var js = Packages.net.galsavex.servoy.util.js;
	var target = Packages.org.apache.wicket.ajax.AjaxRequestTarget.get();
	var contributor = target.getPage().getPageContributor();
	contributor.addBehavior(js.JQueryHeaderContributor.BEHAVIOR_TAG, new js.JQueryHeaderContributor());
	contributor.addBehavior(js.JQueryBlockUIHeaderContributor.BEHAVIOR_TAG, new js.JQueryBlockUIHeaderContributor());
	Packages.org.apache.wicket.RequestCycle.get().setResponsePage(target.getPage());
}
