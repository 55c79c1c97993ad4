var J = plugins.JWTPlugin;
var keys = J.generateKeys(J.SIGNATURE_ALGORITHM.ES256);
application.output(keys.getPublicKey());
var token = J.encode({sub: 'alice', role: 'admin', kid: 'k1', exp: new Date(Date.now() + 3600000)}, keys.getPrivateKeyBytes(), 'ES256');
application.output(token);
application.output(J.decode(token, keys.getPublicKeyBytes()) + ' kid=' + J.getKeyID(token, keys.getPublicKeyBytes()));
var secret = 'a shared secret of at least sixty-four bytes for HS512 signing, 0123456789';
application.output(J.decode(J.encode({sub: 'bob'}, secret), secret));
