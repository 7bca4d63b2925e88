// Public logistics page: the network list, then one network kept up to date by deltas.
(function () {
  'use strict';
  var script = document.currentScript;
  var params = new URLSearchParams(location.search);
  var EN = params.get('lang') === 'en';
  var MOCK = params.get('mock') === '1';

  var FR = {
    title: 'Réseaux logistiques', loading: 'Chargement…', pending: 'Données en préparation, nouvel essai…',
    none: 'Aucun réseau.', unknown: 'Réseau inconnu.', busy: 'Serveur occupé, nouvel essai dans ',
    error: 'Erreur : ', back: '← tous les réseaux', name: 'nom', owner: 'propriétaire', dim: 'dimension',
    severity: 'gravité', cost: 'coût (µs/tick)', issues: 'problèmes', counts: 'blocs', node: 'bloc',
    pos: 'position', state: 'état', edges: 'liaisons', diagnostic: 'diagnostic', rule: 'règle', hint: 'conseil'
  };
  function t(k) { return (EN && window.CTC_LOGISTICS_EN && window.CTC_LOGISTICS_EN[k]) || FR[k] || k; }
  function $(id) { return document.getElementById(id); }

  function load(src, done) {
    if (!src) { done(); return; }
    var s = document.createElement('script');
    s.src = src;
    s.onload = done;
    s.onerror = done;
    document.head.appendChild(s);
  }

  // Resolves to {data}, {retry: seconds} (429/503/pending) or {missing: true} (404).
  function getJson(url) {
    if (MOCK) {
      var m = window.CTC_LOGISTICS_MOCK || {};
      var id = url.match(/\/net\/([0-9a-f]{12})/);
      var d = id ? (m.nets || {})[id[1]] : m.networks;
      return Promise.resolve(d ? { data: d } : { missing: true });
    }
    return fetch(url).then(function (r) {
      if (r.status === 429 || r.status === 503) {
        return { retry: parseInt(r.headers.get('Retry-After'), 10) || 5 };
      }
      if (r.status === 404) return { missing: true };
      if (!r.ok) throw new Error('HTTP ' + r.status);
      return r.json().then(function (j) { return j.pending ? { retry: 2 } : { data: j }; });
    });
  }

  function table(el, head, rows, onClick) {
    var tb = document.createElement('table');
    var tr = tb.insertRow();
    head.forEach(function (h) {
      var th = document.createElement('th');
      th.textContent = h;
      tr.appendChild(th);
    });
    rows.forEach(function (cells, i) {
      var r = tb.insertRow();
      cells.forEach(function (c) {
        var td = r.insertCell();
        if (c instanceof Node) td.appendChild(c); else td.textContent = c == null ? '' : c;
      });
      if (onClick) { r.className = 'click'; r.onclick = function () { onClick(i); }; }
    });
    el.appendChild(tb);
  }

  function state(text) { $('state').textContent = text || ''; }

  var timer = null;
  function later(fn, s) { clearTimeout(timer); timer = setTimeout(fn, s * 1000); }

  // ---- network list --------------------------------------------------------------------------

  function showList() {
    $('net').textContent = '';
    getJson('/api/pub/networks').then(function (r) {
      if (location.hash) return;
      if (r.retry) { state(r.retry > 2 ? t('busy') + r.retry + ' s' : t('pending')); later(showList, r.retry); return; }
      if (r.missing) { state(t('none')); return; }
      var nets = r.data.networks || [];
      state(nets.length ? '' : t('none'));
      $('list').textContent = '';
      table($('list'), [t('name'), t('owner'), t('dim'), t('severity'), t('cost'), t('issues'), t('counts')],
        nets.map(function (n) {
          var counts = Object.keys(n.counts || {}).filter(function (k) { return n.counts[k]; })
            .map(function (k) { return k + ' ' + n.counts[k]; }).join(', ');
          var sev = document.createElement('span');
          sev.textContent = n.severity;
          sev.className = 'sev' + n.severity;
          return [n.name, n.owner, n.dim, sev, n.costUs,
            (n.issues || []).map(function (i) { return i.rule + ' ×' + i.n; }).join(', '), counts];
        }),
        function (i) { location.hash = nets[i].id; });
      later(showList, 5);
    }).catch(function (e) { state(t('error') + e.message); later(showList, 10); });
  }

  // ---- one network ---------------------------------------------------------------------------

  var net = null;
  function reset(id) {
    net = { id: id, v: -1, nodes: {}, groups: {}, edges: {}, issues: {}, sections: {} };
  }

  function merge(doc) {
    if (doc.full) reset(net.id);
    (doc.nodes || []).forEach(function (n) { net.nodes[n.k] = n; });
    (doc.groups || []).forEach(function (g) { net.groups[g.k] = g; });
    (doc.edges || []).forEach(function (e) { net.edges[e.a + '|' + e.b + '|' + e.k] = e; });
    (doc.issues || []).forEach(function (i) { net.issues[i.id] = i; });
    (doc.removed || []).forEach(function (k) {
      delete net.nodes[k]; delete net.groups[k]; delete net.edges[k]; delete net.issues[k];
    });
    ['packages', 'ground', 'addresses', 'stations', 'diagnostic', 'costs'].forEach(function (s) {
      if (s in doc) { if (doc[s] === null) delete net.sections[s]; else net.sections[s] = doc[s]; }
    });
    net.v = doc.v;
    net.gameTime = doc.gameTime;
  }

  var icons = {};
  function fetchIcons(ids) {
    var want = ids.filter(function (id) { return id && !(id in icons); }).slice(0, 100);
    if (!want.length || MOCK) return Promise.resolve();
    want.forEach(function (id) { icons[id] = null; });
    return getJson('/api/pub/icons?ids=' + encodeURIComponent(want.join(','))).then(function (r) {
      if (r.data) Object.keys(r.data).forEach(function (id) {
        var d = r.data[id];
        icons[id] = d.kind === 'flat' ? d.tex : (d.kind === 'cube' || d.kind === 'model') ? d.top : null;
      });
    }).catch(function () {});
  }

  function icon(id) {
    if (!icons[id]) return id || '';
    var img = document.createElement('img');
    img.src = icons[id];
    img.className = 'icon';
    img.alt = id;
    img.title = id;
    return img;
  }

  function render() {
    var el = $('net');
    el.textContent = '';
    var back = document.createElement('a');
    back.href = '#';
    back.textContent = t('back');
    el.appendChild(back);
    var h = document.createElement('h2');
    h.textContent = net.id + ' (v' + net.v + ')';
    el.appendChild(h);
    var diag = net.sections.diagnostic || [];
    if (diag.length) {
      table(el, [t('diagnostic'), ''], diag.map(function (d) { return [d.title, d.text]; }));
    }
    var issues = Object.keys(net.issues).map(function (k) { return net.issues[k]; });
    if (issues.length) {
      table(el, [t('rule'), t('severity'), t('hint')], issues.map(function (i) { return [i.rule, i.sev, i.hint]; }));
    }
    var nodes = Object.keys(net.nodes).map(function (k) { return net.nodes[k]; });
    table(el, ['', t('node'), t('pos'), t('state')], nodes.map(function (n) {
      var p = n.pos || [];
      return [icon(n.icon), n.label || n.t, p.slice(1).join(' '), JSON.stringify(n.st || {})];
    }));
    var edges = Object.keys(net.edges).map(function (k) { return net.edges[k]; });
    if (edges.length) {
      table(el, [t('edges'), '', ''], edges.map(function (e) {
        return [e.a + ' → ' + e.b, e.k, e.amt != null ? e.amt : ''];
      }));
    }
  }

  function poll(id) {
    if (location.hash.slice(1) !== id) return;
    var url = '/api/pub/net/' + id + (net.v >= 0 ? '?since=' + net.v : '');
    getJson(url).then(function (r) {
      if (location.hash.slice(1) !== id) return;
      if (r.retry) { state(r.retry > 2 ? t('busy') + r.retry + ' s' : t('pending')); later(function () { poll(id); }, r.retry); return; }
      if (r.missing) { state(t('unknown')); return; }
      state('');
      merge(r.data);
      var ids = Object.keys(net.nodes).map(function (k) { return net.nodes[k].icon; });
      fetchIcons(ids).then(render);
      later(function () { poll(id); }, 2);
    }).catch(function (e) { state(t('error') + e.message); later(function () { poll(id); }, 10); });
  }

  function route() {
    var id = location.hash.slice(1);
    clearTimeout(timer);
    if (/^[0-9a-f]{12}$/.test(id)) {
      $('list').textContent = '';
      state(t('loading'));
      reset(id);
      poll(id);
    } else {
      showList();
    }
  }

  function start() {
    document.title = t('title');
    $('title').textContent = t('title');
    if (EN) { $('lang').textContent = 'Français'; $('lang').href = '?'; }
    window.addEventListener('hashchange', route);
    route();
  }

  load(EN ? script.getAttribute('data-en-src') : null, function () {
    load(MOCK ? script.getAttribute('data-mock-src') : null, start);
  });
})();
