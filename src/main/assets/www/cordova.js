// The app's cordova.js: what UiUtils.checkCordovaVersion compares the project's copy with.
window.cordova = { version: '9.1.0', platformId: 'android' };
