cordova.define('demo-plugin.demo', function(require, exports, module) {
  module.exports = {};
});
