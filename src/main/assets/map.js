// Shows a 3x3 grid of map tiles around the saved location, with a weather layer
// on top. The including page sets window.weatherLayer (an OpenWeatherMap layer).
(function () {
    var ZOOM = 6, SIZE = 256;
    var lat = window.android ? String(android.getLatitude()) : '';
    var lon = window.android ? String(android.getLongitude()) : '';
    if (lat === '' || lon === '') {
        document.body.textContent = 'No location saved. Choose your city in Settings.';
        return;
    }

    document.head.insertAdjacentHTML('beforeend', '<style>' +
        '#map { position: relative; width: 768px; height: 768px; overflow: hidden; }' +
        '#map img, #map div { position: absolute; width: 256px; height: 256px; }' +
        '#map .marker { width: 8px; height: 8px; margin: -4px; border-radius: 50%; background: red; }' +
        '</style>');
    document.body.innerHTML = '<div id="map"></div><p>© <a href="https://www.openstreetmap.org/copyright">' +
        'OpenStreetMap</a> contributors, weather data © <a href="https://openweathermap.org/">OpenWeatherMap</a></p>';
    var map = document.getElementById('map');

    function add(tag, src, left, top) {
        var el = document.createElement(tag);
        if (src) el.src = src; else el.className = 'marker';
        el.style.left = left + 'px';
        el.style.top = top + 'px';
        map.appendChild(el);
    }

    // Web-Mercator tile coordinates of the point (the fraction places the marker).
    var n = Math.pow(2, ZOOM), latRad = parseFloat(lat) * Math.PI / 180;
    var tx = (parseFloat(lon) + 180) / 360 * n;
    var ty = (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * n;
    var x = Math.floor(tx), y = Math.floor(ty);

    for (var dy = -1; dy <= 1; dy++) {
        if (y + dy < 0 || y + dy >= n) continue; // no tiles beyond the poles
        for (var dx = -1; dx <= 1; dx++) {
            var col = ((x + dx) % n + n) % n; // wrap around the antimeridian
            var path = ZOOM + '/' + col + '/' + (y + dy) + '.png';
            add('img', 'https://tile.openstreetmap.org/' + path, (dx + 1) * SIZE, (dy + 1) * SIZE);
            add('img', 'https://tile.openweathermap.org/map/' + window.weatherLayer + '/' + path +
                '?appid=YOUR_OPENWEATHERMAP_APPID', (dx + 1) * SIZE, (dy + 1) * SIZE);
        }
    }
    add('div', null, SIZE + (tx - x) * SIZE, SIZE + (ty - y) * SIZE);
})();
