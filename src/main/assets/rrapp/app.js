// The page's script: the mode toggle (RRBundle), system speech (RRSpeech, events through
// window.__rrtts) and the on-device narrator behind /rr/narrator/.
(function () {
  var $ = function (id) { return document.getElementById(id); };
  var RR = 'https://appassets.androidplatform.net/rr/narrator/';

  $('mode').value = RRBundle.mode();
  $('mode').onchange = function () { RRBundle.setMode(this.value); };

  function fillVoices() {
    var sel = $('voices');
    sel.innerHTML = '';
    JSON.parse(RRSpeech.voices()).forEach(function (v) {
      var o = new Option(v.name + ' (' + v.lang + ')', v.name);
      o.dataset.lang = v.lang;
      o.selected = v['default'];
      sel.add(o);
    });
  }
  window.__rrtts = function (id, type, start, end) {
    $('events').textContent = id + ' ' + type + ' ' + start + '-' + end;
    if (type === 'voices') fillVoices();
  };
  fillVoices();
  var n = 0;
  $('speak').onclick = function () {
    var o = $('voices').selectedOptions[0];
    RRSpeech.speak('u' + (++n), $('text').value, o ? o.dataset.lang : '', o ? o.value : '', 1, 1, 1);
  };
  $('stop').onclick = function () { RRSpeech.stop(); };

  var speed = 0.95, audio = null;
  fetch(RR + 'info').then(function (r) { return r.json(); }).then(function (info) {
    speed = info.speed;
    info.voices.forEach(function (v) {
      var o = new Option(v.label, v.id);
      o.dataset.speed = v.speed || info.speed;
      o.selected = v.id === info.defaultVoice;
      $('narrator').add(o);
    });
  });
  $('narrator').onchange = function () {
    fetch(RR + 'warm?voice=' + encodeURIComponent(this.value)).then(function (r) { return r.text(); })
      .then(function (t) { $('status').textContent = t; });
  };
  $('narrate').onclick = function () {
    var o = $('narrator').selectedOptions[0];
    var url = RR + 'tts?voice=' + encodeURIComponent(o.value) + '&speed=' + (o.dataset.speed || speed)
      + '&ph=' + encodeURIComponent($('text').value);
    fetch(url).then(function (r) {
      if (r.status !== 200) return r.text().then(function (t) { $('status').textContent = t; });
      var rate = Number(r.headers.get('X-Sample-Rate'));
      return r.arrayBuffer().then(function (buf) {
        var dv = new DataView(buf), pcm = new Float32Array(buf.byteLength / 4);
        for (var i = 0; i < pcm.length; i++) pcm[i] = dv.getFloat32(i * 4, true);
        $('status').textContent = pcm.length + ' samples at ' + rate + ' Hz, '
          + r.headers.get('X-Synth-Ms') + ' ms';
        if (!pcm.length) return;
        audio = audio || new AudioContext();
        var b = audio.createBuffer(1, pcm.length, rate);
        b.copyToChannel(pcm, 0);
        var src = audio.createBufferSource();
        src.buffer = b;
        src.connect(audio.destination);
        src.start();
      });
    });
  };
})();
