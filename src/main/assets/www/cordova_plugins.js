cordova.define('cordova/plugin_list', function(require, exports, module) {
  module.exports = [ { "id": "demo-plugin.demo", "file": "plugins/demo-plugin/demo.js", "pluginId": "demo-plugin" } ];
  module.exports.metadata = { "demo-plugin": "1.0.0" };
});
