// The Parse Server that the app's accounts and shared trips live in, run on this machine in
// place of the hosted Parse service: parse-server from npm on PostgreSQL, with files kept in
// ./files and mail written by the stand-in mail adapter (mail-adapter.js) into ./mail.
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const mailAdapter = require('./mail-adapter');

const port = Number(process.env.PARSE_PORT || 1337);
const serverURL = `http://127.0.0.1:${port}/parse`;

ParseServer.startApp({
  appId: process.env.PARSE_APP_ID || 'tripsplitter',
  masterKey: process.env.PARSE_MASTER_KEY || 'trip-master-key',
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5433/parse',
  port,
  mountPath: '/parse',
  serverURL,
  publicServerURL: serverURL,
  appName: 'Trip Splitter',
  filesAdapter: new FSFilesAdapter(),
  allowClientClassCreation: true,
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  verifyUserEmails: true,
  emailAdapter: mailAdapter({ folder: path.join(__dirname, 'mail') }),
});
