// Run: see README (Solr from stubs.solr.SmartDocSolr, settings in examples/smartdoc.properties)
var dir = java.nio.file.Files.createTempDirectory('smartdoc-example');
var note = dir.resolve('note.txt');
java.nio.file.Files.writeString(note, 'The quarterly zanzibar report is ready.');
var page = dir.resolve('page.html');
java.nio.file.Files.writeString(page, '<html><head><title>Orchid page</title></head><body><p>Orchids grow in greenhouses.</p></body></html>');
var photo = dir.resolve('photo.png');
java.nio.file.Files.writeString(photo, 'not accepted');

application.output('version ' + plugins.smartdoc.version + ', Solr up: ' + plugins.smartdoc.pingSolrServer());
function onSubmit(result) {
	application.output('submitted ' + result.getValue('id') + ' error ' + result.errorCode + ' ' + (result.errorMessage || '') + ' title ' + result.getValue('title'));
	if (result.isLastDocument()) {
		var answer = plugins.smartdoc.query({query: 'zanzibar OR orchids', highlight: true, highlightFields: 'content', facet: true, facets: 'extension', sortBy: 'id asc', rows: 10});
		application.output('found ' + answer.response.numFound + ': ' + answer.response.docs.map(function(d) { return d.id + ' ' + d.title; }).join(', '));
		application.output('highlight of note: ' + answer.highlighting.note.content[0]);
		application.output('facets: ' + JSON.stringify(answer.facet_counts.facet_fields.extension));
		var url = plugins.smartdoc.getFileURL('note.txt');
		application.output('file URL: ' + url);
		application.output('downloaded: ' + new java.lang.String(new java.net.URL(url).openStream().readAllBytes()));
		application.output('removed page: ' + plugins.smartdoc.remove('page', 'page.html'));
		application.output('now found ' + plugins.smartdoc.query({query: 'orchids'}).response.numFound);
	}
}
plugins.smartdoc.submit({
	documents: [
		{id: 'note', file: plugins.file.convertToJSFile(note.toString())},
		{id: 'page', file: plugins.file.convertToJSFile(page.toString()), extras: {author_s: 'Ann'}},
		{id: 'photo', file: plugins.file.convertToJSFile(photo.toString())}],
	accepted: ['txt', 'html'],
	callback: onSubmit
});
