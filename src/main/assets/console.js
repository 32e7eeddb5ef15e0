// console.js: evaluated in the open page from the main menu, followed by MAD.console();
window.MAD = window.MAD || {};
MAD.console = function () {
    var old = document.getElementById('mad-console');
    if (old) {
        old.parentNode.removeChild(old);
    }
    var box = document.createElement('div');
    box.id = 'mad-console';
    box.style.cssText = 'position:fixed;left:0;top:0;right:0;bottom:0;z-index:99999;overflow:auto;' +
        'background:#111;color:#eee;font:12px monospace;padding:8px';
    var close = document.createElement('button');
    close.textContent = 'Close';
    close.onclick = function () {
        box.parentNode.removeChild(box);
    };
    var log = document.createElement('pre');
    log.style.whiteSpace = 'pre-wrap';
    log.textContent = Android.consoleData();
    box.appendChild(close);
    box.appendChild(log);
    document.body.appendChild(box);
};
