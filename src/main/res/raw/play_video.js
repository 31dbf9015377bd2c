/*
 * Injected into every page by AppStudioWebView (saved by AppStudioCore.saveJavascript).
 * The page's own <video> elements are hidden (class "gone", which the injected style defines) and
 * replaced by native players: once the page has loaded, each video is described to the app with
 * window.javascriptHandler.videoDefinition(json, videoId, x, y); a tap on the place of a video
 * starts it with window.javascriptHandler.playVideo(videoId, x, y, width, height).
 * Positions and sizes are CSS pixels in page coordinates; the app scales them.
 * The json: {"x", "y", "width", "height", "src" (as written in the page), "poster", "autoplay",
 * "loop", "controls"}.
 */
(function () {
    var videos = [];
    var defined = false;

    function bridge() {
        return window.javascriptHandler || null;
    }

    function videoSource(video) {
        var source = video.getAttribute('src');
        var children;
        var i;
        if (!source) {
            children = video.getElementsByTagName('source');
            for (i = 0; i < children.length && !source; i++) {
                source = children[i].getAttribute('src');
            }
        }
        return source || '';
    }

    function bounds(element) {
        var rect = element.getBoundingClientRect();
        var left = window.pageXOffset || document.documentElement.scrollLeft || 0;
        var top = window.pageYOffset || document.documentElement.scrollTop || 0;
        return {
            x: Math.round(rect.left + left),
            y: Math.round(rect.top + top),
            width: Math.round(rect.width),
            height: Math.round(rect.height)
        };
    }

    function defineVideos() {
        var handler = bridge();
        var elements;
        var video;
        var box;
        var id;
        var json;
        var i;
        if (defined || !handler || !handler.videoDefinition) {
            return;
        }
        defined = true;
        elements = document.getElementsByTagName('video');
        for (i = 0; i < elements.length; i++) {
            video = elements[i];
            id = video.id || ('pr-video-' + i);
            box = bounds(video);
            json = JSON.stringify({
                x: box.x,
                y: box.y,
                width: box.width,
                height: box.height,
                src: videoSource(video),
                poster: video.getAttribute('poster') || '',
                autoplay: video.hasAttribute('autoplay'),
                loop: video.hasAttribute('loop'),
                controls: video.hasAttribute('controls')
            });
            video.pause();
            video.className = video.className ? video.className + ' gone' : 'gone';
            videos.push({ id: id, element: video });
            handler.videoDefinition(json, id, String(box.x), String(box.y));
        }
    }

    function tapped(event) {
        var handler = bridge();
        var x = event.pageX;
        var y = event.pageY;
        var box;
        var i;
        if (!handler || !handler.playVideo) {
            return;
        }
        for (i = 0; i < videos.length; i++) {
            box = bounds(videos[i].element);
            if (x >= box.x && x <= box.x + box.width && y >= box.y && y <= box.y + box.height) {
                event.preventDefault();
                event.stopPropagation();
                handler.playVideo(videos[i].id, String(box.x), String(box.y), String(box.width), String(box.height));
                return;
            }
        }
    }

    document.addEventListener('click', tapped, true);
    if (document.readyState === 'complete') {
        defineVideos();
    } else {
        window.addEventListener('load', defineVideos, false);
    }
})();
