// Stand-in for a mail service, which can't be had here: each mail that Parse Server sends (email
// verification, password reset) is written as one JSON file (to, subject, text, link) into a
// folder, where a person or a test can read it and follow its link.
const fs = require('fs');
const path = require('path');

module.exports = function mailAdapter(options) {
  const folder = options.folder;
  fs.mkdirSync(folder, { recursive: true });
  let count = 0;
  const write = (mail) => {
    const name = `${Date.now()}-${++count}.json`;
    fs.writeFileSync(path.join(folder, name), JSON.stringify(mail, null, 2));
    return Promise.resolve();
  };
  return {
    sendMail: ({ to, subject, text }) => write({ to, subject, text }),
    sendVerificationEmail: ({ link, appName, user }) =>
      write({ to: user.get('email'), subject: `Please verify your e-mail for ${appName}`, link }),
    sendPasswordResetEmail: ({ link, appName, user }) =>
      write({ to: user.get('email'), subject: `Password Reset for ${appName}`, link }),
  };
};
