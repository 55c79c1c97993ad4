// Run: see README (the whois stand-in listens on 127.0.0.1:4343)
plugins.whois.server = '127.0.0.1';
plugins.whois.port = 4343;
application.output(plugins.whois.query('example.com'));
application.output(plugins.whois.query('nothing-here.org', '127.0.0.1', 4343, 5000));
