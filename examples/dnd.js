// Run by stubs.beans.BeansDemo: elements.files and elements.mails are the beans' components on the window.
elements.files.toolTipText = 'i18n:dnd.files.tooltip';
elements.files.bgcolor = '#ffffee';
elements.files.border = 'LineBorder,1,#336699';
elements.mails.emailFormat = '{0} (from {1})';
application.output('file bean ' + elements.files.version + ', Outlook bean ' + elements.mails.version);

function onDrop(files, urls, emails)
{
	for (var i = 0; i < files.length; i++) application.output('file: ' + files[i].getAbsolutePath());
	for (var i = 0; i < urls.length; i++) application.output('url: ' + urls[i]);
	if (emails) for (var i = 0; i < emails.length; i++) application.output('mail: ' + emails[i].subject + ' from ' + emails[i].from);
}

function onOmit(omitted)
{
	application.output('omitted: ' + omitted.length);
}
