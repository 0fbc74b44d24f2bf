// ==UserScript==
// @name        File links
// @description Offers the file links of a page in a chooser that loads the picked one
// @include     http://*
// @include     https://*
// ==/UserScript==
var links = document.links;
var found = 0;
for (var i = 0; i < links.length; i++) {
    var name = links[i].pathname.split('/').pop();
    if (/\.(zip|rar|7z|gz|apk|exe|pdf|mp3|mp4|avi|mkv|flv|jpg|png|gif|cbr|cbz|torrent)$/i.test(name)) {
        intentHelper.Submit(links[i].href + '---' + decodeURIComponent(name));
        found++;
    }
}
if (found > 0) {
    intentHelper.Finished(document.title);
}
