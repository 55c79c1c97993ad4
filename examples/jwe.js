var signKey = plugins.JWE.generateSignatureKey(2048);
var encKey = plugins.JWE.generateEncryptionKey(2048);
var token = plugins.JWE.encodeJWE('{"sub":"alice","role":"admin"}', signKey, encKey);
application.output(token.split('.').length + ' parts');
application.output(plugins.JWE.decodeJWE(token, signKey, encKey));
