// The school's web app, as far as runs need it: it says it is loaded.
window.addEventListener('load', function () {
  if (window.NativeWebviewProvider) NativeWebviewProvider.javascriptLoaded();
});
