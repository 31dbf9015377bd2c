/*
 * Injected into every page by AppStudioWebView (saved by AppStudioCore.saveJavascript).
 * The reader swipes between pages unless a touch is scrolling something sideways inside the page.
 * While polling is on (beginPollingScrollState .. stopPollingScrollState) this script tells the app
 * through window.javascriptHandler.notifyAppCanScroll(boolean) whenever that answer changes.
 * It also makes sure PR exists, since the app's injected block sets PR.notifyApp right after it.
 */
var PR = window.PR || {};
window.PR = PR;

(function () {
    var pollTimer = null;
    var lastAnswer = null;
    var touchedScroller = null;

    function scrollsSideways(element) {
        var overflow;
        if (element.scrollWidth <= element.clientWidth + 1) {
            return false;
        }
        overflow = window.getComputedStyle(element).overflowX;
        return overflow === 'auto' || overflow === 'scroll';
    }

    function findScroller(node) {
        while (node && node.nodeType === 1 && node !== document.body && node !== document.documentElement) {
            if (scrollsSideways(node)) {
                return node;
            }
            node = node.parentNode;
        }
        return null;
    }

    function appCanScroll() {
        return touchedScroller === null || !scrollsSideways(touchedScroller);
    }

    function tellApp(answer) {
        if (window.javascriptHandler && window.javascriptHandler.notifyAppCanScroll) {
            window.javascriptHandler.notifyAppCanScroll(answer);
        }
    }

    function poll() {
        var answer = appCanScroll();
        if (answer !== lastAnswer) {
            lastAnswer = answer;
            tellApp(answer);
        }
    }

    function touchStarted(event) {
        touchedScroller = findScroller(event.target);
        if (pollTimer !== null) {
            poll();
        }
    }

    function touchEnded() {
        touchedScroller = null;
        if (pollTimer !== null) {
            poll();
        }
    }

    document.addEventListener('touchstart', touchStarted, true);
    document.addEventListener('touchend', touchEnded, true);
    document.addEventListener('touchcancel', touchEnded, true);

    window.beginPollingScrollState = function () {
        if (pollTimer === null) {
            lastAnswer = null;
            poll();
            pollTimer = window.setInterval(poll, 200);
        }
    };

    window.stopPollingScrollState = function () {
        if (pollTimer !== null) {
            window.clearInterval(pollTimer);
            pollTimer = null;
        }
        touchedScroller = null;
        if (lastAnswer !== true) {
            tellApp(true);
        }
        lastAnswer = null;
    };
})();
