// The Parse Server that the app's accounts and shared trips live in, run on this machine in
// place of the hosted Parse service: parse-server from npm on PostgreSQL, with files kept in
// ./files and mail written by the stand-in mail adapter (mail-adapter.js) into ./mail.
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const mailAdapter = require('./mail-adapter');

const port = Number(process.env.PARSE_PORT || 1337);
const serverURL = `http://127.0.0.1:${port}/parse`;

const masterHeaders = {
  'X-Parse-Application-Id': process.env.PARSE_APP_ID || 'tripsplitter',
  'X-Parse-Master-Key': process.env.PARSE_MASTER_KEY || 'trip-master-key',
  'Content-Type': 'application/json',
};

// The app filters these classes on "status", which it writes only when it marks a row deleted.
// Unlike a schemaless store, PostgreSQL refuses a query on a column not made yet, so the column is
// made once the server runs. The classes keep the default permissions, open to every client.
async function addStatusColumns() {
  for (const className of ['Trips', 'Persons', 'Expenses', 'Settlements']) {
    const url = `${serverURL}/schemas/${className}`;
    const schema = await (await fetch(url, { headers: masterHeaders })).json();
    if (schema.fields && schema.fields.status) continue;
    await fetch(url, {
      method: schema.className ? 'PUT' : 'POST',
      headers: masterHeaders,
      body: JSON.stringify({ className, fields: { status: { type: 'Number' } } }),
    });
  }
}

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
}).then(addStatusColumns);
