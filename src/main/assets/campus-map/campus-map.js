// Campus map page for CampusMapScreen. Draws the campus in plan view (metres around the campus
// centre), and talks to the app through the AndroidCampusMap interface:
//   page -> app: onMapReady(), onBuildingSelected(json|"null"), onStationRoutesUpdated(json|"null"),
//                onBusSelected(tripId), onGpsUpdated(json)
//   app -> page: CampusMap.search(query, buildingId, floor), CampusMap.setUserLocation(lat, lon, center,
//                refreshRoutes), CampusMap.setBuses(json), CampusMap.selectStationRoute(index),
//                CampusMap.clearSelection()
(function () {
  'use strict';
  var LAT0 = 34.2655, LON0 = 135.1515;
  var MX = Math.cos(LAT0 * Math.PI / 180) * 111320, MY = 110540;
  function toXY(lat, lon) { return [(lon - LON0) * MX, -(lat - LAT0) * MY]; }

  // id, code, name, altName, area, x, y, w, h, floors, height(m), elevation(m), desc, floor guide
  var B = [
    ['e1', 'E1', '東1号館', '旧 基礎教育棟', '東エリア', 150, 20, 70, 40, 3, 14, 46, 'E1-101〜307・キャリアセンター', ['1F 講義室・キャリアセンター', '2F 講義室', '3F 講義室']],
    ['e2', 'E2', '東2号館', '旧 教育学部講義棟・L棟', '東エリア', 210, -40, 60, 40, 3, 14, 48, '教育学部の講義室', ['1F 講義室', '2F 講義室', '3F 講義室']],
    ['e3', 'E3', '東3号館', '旧 教育学部本館', '東エリア', 260, 30, 60, 50, 5, 22, 47, '教育学部本館・教職大学院', ['1F 事務室', '2F〜5F 研究室']],
    ['e4', 'E4', '東4号館', '教育実践総合センター', '東エリア', 320, -20, 50, 40, 2, 10, 50, '教育実践総合センター', ['1F センター', '2F 研究室']],
    ['e5', 'E5', '東5号館', '旧 教育学部 音・美・技棟', '東エリア', 300, -90, 60, 40, 3, 14, 53, '音楽・美術・技術の実習室', ['1F 技術', '2F 美術', '3F 音楽']],
    ['w1', 'W1', '西1号館', '旧 経済学部南棟', '西エリア', -150, 20, 70, 40, 3, 14, 44, '第1・第2講義室', ['1F 第1講義室', '2F 第2講義室', '3F 講義室']],
    ['w2', 'W2', '西2号館', '旧 経済学部講義棟・E棟', '西エリア', -210, -40, 60, 40, 3, 14, 46, '経済学部・観光学部の講義室', ['1F 講義室', '2F 講義室', '3F 講義室']],
    ['w3', 'W3', '西3号館', '旧 経済学部本館', '西エリア', -270, 30, 60, 50, 5, 22, 45, '経済学部本館', ['1F 事務室', '2F〜5F 研究室']],
    ['w4', 'W4', '西4号館', '旧 観光学部棟', '西エリア', -320, -40, 50, 40, 4, 18, 47, '観光学部棟', ['1F 講義室', '2F〜4F 研究室']],
    ['w5', 'W5', '西5号館', '附属図書館・学生センター', '中央エリア', -110, -70, 80, 50, 4, 18, 47, '附属図書館・学生センター・デイリー売店・PC演習室', ['1F 学生センター・売店', '2F 図書館', '3F 図書館・グループ学習室', '4F PC演習室']],
    ['n1', 'N1', '北1号館', '旧 システム工学部A棟', '北エリア', -40, -190, 80, 50, 8, 34, 62, 'A101〜A816', ['1F 事務室', '2F〜8F 講義室・研究室']],
    ['n2', 'N2', '北2号館', '旧 総合研究棟・クリエ', '北エリア', 70, -210, 60, 40, 4, 18, 64, '総合研究棟・クリエ', ['1F クリエ', '2F〜4F 研究室']],
    ['n3', 'N3', '北3号館', '旧 システム工学部B棟', '北エリア', 10, -280, 80, 50, 6, 26, 68, 'B101〜B620', ['1F 実験室', '2F〜6F 講義室・研究室']],
    ['n4', 'N4', '北4号館', '産学連携イノベーションセンター', '北エリア', 130, -290, 50, 40, 3, 14, 70, '産学連携イノベーションセンター', ['1F〜3F センター']],
    ['s1', 'S1', '南1号館（本部共通棟）', '本部共通棟', '南エリア', 0, 120, 80, 40, 4, 18, 36, '事務局・保健センター・正門バス停すぐ', ['1F 保健センター', '2F〜4F 事務局']],
    ['fureai', 'GENKI', 'ふれあい会館', 'GENKI食堂・カフェ フルール', '中央エリア', -80, 60, 50, 35, 2, 9, 42, 'GENKI食堂・カフェ フルール', ['1F 食堂', '2F カフェ']],
    ['kaikan', '会館', '大学会館', '生協', '中央エリア', 60, 60, 60, 40, 2, 10, 42, '生協売店・第一/第二食堂・ATM・郵便ポスト', ['1F 売店・第一食堂・ATM', '2F 第二食堂']],
    ['gym', '体育', '体育館', 'メインアリーナ', '体育エリア', 190, 140, 70, 50, 2, 14, 38, 'メインアリーナ・武道場', ['1F アリーナ', '2F 武道場']],
    ['dish', '宇宙', '12mパラボラアンテナ', '宇宙教育研究所', '北エリア', -70, -340, 30, 30, 1, 12, 75, '宇宙教育研究所', ['1F 観測施設']],
    ['kyudo', '弓道', '弓道場', '弓道場', '体育エリア', 280, 170, 40, 20, 1, 5, 37, '体育・課外活動エリア', ['1F 弓道場']],
    ['training', 'トレ', 'トレーニングルーム', 'トレーニングルーム', '体育エリア', 260, 110, 30, 25, 1, 5, 39, '体育館東側', ['1F トレーニングルーム']],
    ['sakaedani', '栄谷', '栄谷会館', '栄谷会館', '西エリア', -270, 120, 40, 30, 2, 9, 38, '交流・会議施設', ['1F 会議室', '2F 交流室']],
    ['kiun_a', '紀雲A', '紀雲寮A棟', '紀雲寮', '西エリア', -370, 180, 50, 30, 4, 14, 35, '学生寮', ['1F〜4F 居室']]
  ];
  var GATES = {
    main: { key: 'main', name: '正門', x: 0, y: 230, elev: 30 },
    west: { key: 'west', name: '西門', x: -400, y: 60, elev: 40 },
    north: { key: 'north', name: '北門', x: 80, y: -390, elev: 78 }
  };
  var STATION = { name: '和歌山大学前駅', x: 650, y: -1250, elev: 22 };
  // Walking routes from each gate to the station: waypoints [x, y, elevation].
  var STATION_ROUTES = [
    { id: 'north', title: '北門から ふじと台の坂を下るルート', shortTitle: '北門経由', subtitle: '最短。北門を出て住宅街の坂道と階段を下る',
      gate: 'north', points: [[80, -390, 78], [220, -620, 70], [430, -900, 44], [650, -1250, 22]], stairs: 3 },
    { id: 'main', title: '正門から 大通りを歩くルート', shortTitle: '正門経由', subtitle: '階段なし。バス通りの歩道を進む',
      gate: 'main', points: [[0, 230, 30], [380, 160, 28], [700, -300, 26], [820, -800, 24], [650, -1250, 22]], stairs: 0 },
    { id: 'west', title: '西門から 県道を回るルート', shortTitle: '西門経由', subtitle: '西エリアから近い。遠回りだが上りが少ない',
      gate: 'west', points: [[-400, 60, 40], [-300, -500, 34], [100, -1000, 26], [650, -1250, 22]], stairs: 0 }
  ];

  var svg = document.getElementById('map');
  var NS = 'http://www.w3.org/2000/svg';
  var view = { cx: 0, cy: -60, w: 1000 };
  var state = {
    selected: null, matchedQuery: null, matchedFloor: null, gate: 'main',
    user: null, userOnCampus: false, buses: [], stationRoutes: null, stationIndex: 0
  };

  function bridge() { return window.AndroidCampusMap; }
  function send(method, value) {
    var b = bridge();
    if (!b || !b[method]) return;
    if (arguments.length > 1) b[method](value); else b[method]();
  }
  function el(name, attrs, parent) {
    var e = document.createElementNS(NS, name);
    for (var k in attrs) e.setAttribute(k, attrs[k]);
    (parent || svg).appendChild(e);
    return e;
  }
  function dist(a, b) { return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1])); }
  function byId(id) { for (var i = 0; i < B.length; i++) if (B[i][0] === id) return B[i]; return null; }
  function centre(b) { return [b[5], b[6]]; }

  // Effort of a walk: distance, climb and stairs give a score, 1–5 stars and a label.
  function effort(distance, climb, descent, stairs, maxGrade) {
    var score = Math.round(distance / 50 + climb * 1.5 + stairs * 2 + maxGrade / 2);
    var stars = Math.max(1, Math.min(5, Math.ceil(score / 12)));
    var labels = ['らく', 'ふつう', 'ややきつい', 'きつい', 'かなりきつい'];
    return {
      effortScore: score, effortStars: stars, effortLabel: labels[stars - 1],
      kcal: Math.round(distance * 0.05 + climb * 0.6),
      minutes: Math.max(1, Math.round(distance / 75 + climb / 10))
    };
  }
  function profile(points) {
    var d = 0, up = 0, down = 0, grade = 0;
    for (var i = 1; i < points.length; i++) {
      var seg = dist(points[i - 1], points[i]);
      var dz = points[i][2] - points[i - 1][2];
      d += seg;
      if (dz > 0) up += dz; else down -= dz;
      if (seg > 0) grade = Math.max(grade, Math.abs(dz) / seg * 100);
    }
    return { distance: Math.round(d * 1.2), climb: Math.round(up), descent: Math.round(down), maxGrade: Math.round(grade) };
  }

  function origin() {
    if (state.user && state.userOnCampus) return { name: '現在地', x: state.user[0], y: state.user[1], elev: 45 };
    return GATES[state.gate];
  }

  function selectedJson() {
    var b = state.selected;
    if (!b) return 'null';
    var o = origin();
    var p = profile([[o.x, o.y, o.elev], [b[5], b[6], b[11]]]);
    var stairs = Math.round(p.climb / 6);
    var e = effort(p.distance, p.climb, p.descent, stairs, p.maxGrade);
    return JSON.stringify({
      id: b[0], code: b[1], name: b[2], altName: b[3], areaLabel: b[4], floors: b[9], height: b[10],
      desc: b[12], floorGuide: b[13], matchedQuery: state.matchedQuery, matchedFloor: state.matchedFloor,
      originName: o.name, distanceMeters: p.distance, walkMinutes: e.minutes, stairSegments: stairs,
      climbMeters: p.climb, descentMeters: p.descent, maxGradePct: p.maxGrade, effortScore: e.effortScore,
      effortStars: e.effortStars, effortLabel: e.effortLabel, kcal: e.kcal, isUserOnCampus: state.userOnCampus
    });
  }

  function buildStationRoutes() {
    var anchor = state.selected ? { key: state.selected[0], name: state.selected[2], x: state.selected[5], y: state.selected[6], elev: state.selected[11] } : null;
    if (!anchor) {
      var o = origin();
      anchor = { key: state.user && state.userOnCampus ? 'gps' : o.key, name: o.name, x: o.x, y: o.y, elev: o.elev };
    }
    var routes = STATION_ROUTES.map(function (r) {
      var g = GATES[r.gate];
      var pts = [[anchor.x, anchor.y, anchor.elev], [g.x, g.y, g.elev]].concat(r.points.slice(1));
      var p = profile(pts);
      var e = effort(p.distance, p.climb, p.descent, r.stairs, p.maxGrade);
      return {
        id: r.id, title: r.title, shortTitle: r.shortTitle, subtitle: r.subtitle, distanceMeters: p.distance,
        minutes: e.minutes, climbMeters: p.climb, descentMeters: p.descent, stairSegments: r.stairs,
        maxGradePct: p.maxGrade, effortScore: e.effortScore, effortStars: e.effortStars, effortLabel: e.effortLabel,
        kcal: e.kcal, points: pts
      };
    });
    routes.sort(function (a, b) { return a.minutes - b.minutes; });
    state.stationRoutes = {
      direction: 'to_station', anchorKey: anchor.key, anchorName: anchor.name,
      selectedBuildingLabel: state.selected ? state.selected[1] + '・' + state.selected[2] : '',
      isUserOnCampus: state.userOnCampus, stationName: STATION.name,
      selectedIndex: Math.min(state.stationIndex, routes.length - 1), routes: routes
    };
  }
  function stationJson() {
    if (!state.stationRoutes) return 'null';
    var copy = JSON.parse(JSON.stringify(state.stationRoutes));
    copy.routes.forEach(function (r) { delete r.points; });
    return JSON.stringify(copy);
  }

  function fit(x, y, w) { view.cx = x; view.cy = y; view.w = w; draw(); }

  function draw() {
    var rect = svg.getBoundingClientRect();
    var aspect = rect.height > 0 && rect.width > 0 ? rect.height / rect.width : 1.6;
    var h = view.w * aspect;
    svg.setAttribute('viewBox', (view.cx - view.w / 2) + ' ' + (view.cy - h / 2) + ' ' + view.w + ' ' + h);
    while (svg.firstChild) svg.removeChild(svg.firstChild);
    // Roads between the gates and to the station.
    STATION_ROUTES.forEach(function (r) {
      el('polyline', { 'class': 'road', points: r.points.map(function (p) { return p[0] + ',' + p[1]; }).join(' ') });
    });
    el('polyline', { 'class': 'road', points: '-400,60 -150,90 0,180 0,230' });
    el('polyline', { 'class': 'road', points: '0,180 150,90 80,-390' });
    if (state.stationRoutes) {
      state.stationRoutes.routes.forEach(function (r, i) {
        el('polyline', { 'class': i === state.stationRoutes.selectedIndex ? 'route' : 'route alt',
          points: r.points.map(function (p) { return p[0] + ',' + p[1]; }).join(' ') });
      });
    }
    B.forEach(function (b) {
      var lift = Math.min(10, b[10] / 3);
      el('rect', { 'class': 'shadow', x: b[5] - b[7] / 2 + lift, y: b[6] - b[8] / 2 + lift, width: b[7], height: b[8] });
      var r = el('rect', { 'class': state.selected === b ? 'bldg sel' : 'bldg', x: b[5] - b[7] / 2, y: b[6] - b[8] / 2, width: b[7], height: b[8] });
      r.addEventListener('click', function () { selectBuilding(b, null, null, false); });
      var t = el('text', { 'class': 'label', x: b[5], y: b[6] + 4 });
      t.textContent = b[1];
    });
    Object.keys(GATES).forEach(function (k) {
      var g = GATES[k];
      el('rect', { 'class': 'gate', x: g.x - 8, y: g.y - 8, width: 16, height: 16 });
      var t = el('text', { 'class': 'label', x: g.x, y: g.y + 24 });
      t.textContent = g.name;
    });
    el('circle', { 'class': 'station', cx: STATION.x, cy: STATION.y, r: 14 });
    var st = el('text', { 'class': 'label', x: STATION.x, y: STATION.y + 30 });
    st.textContent = STATION.name;
    state.buses.forEach(function (bus) {
      var p = toXY(bus.lat, bus.lon);
      if (bus.expanded && bus.shape) {
        el('polyline', { 'class': 'busPath', points: bus.shape.map(function (c) { var q = toXY(c[1], c[0]); return q[0] + ',' + q[1]; }).join(' ') });
      }
      var c = el('circle', { 'class': 'bus' + (bus.delayed ? ' delayed' : '') + (bus.selected ? ' sel' : ''), cx: p[0], cy: p[1], r: 12 });
      c.addEventListener('click', function () { send('onBusSelected', bus.id); });
      var t = el('text', { 'class': 'busTag', x: p[0], y: p[1] - 16 });
      t.textContent = bus.selected ? bus.label : bus.tag;
    });
    if (state.user) el('circle', { 'class': 'me', cx: state.user[0], cy: state.user[1], r: 9 });
  }

  function selectBuilding(b, query, floor, fromSearch) {
    state.selected = b;
    state.matchedQuery = query;
    state.matchedFloor = floor;
    state.stationRoutes = null;
    send('onStationRoutesUpdated', 'null');
    if (fromSearch) fit(b[5], b[6], 500); else draw();
    send('onBuildingSelected', selectedJson());
  }

  function showStationRoutes() {
    buildStationRoutes();
    fit((STATION.x + (state.selected ? state.selected[5] : 0)) / 2, (STATION.y + (state.selected ? state.selected[6] : 0)) / 2, 1900);
    send('onStationRoutesUpdated', stationJson());
  }

  window.CampusMap = {
    search: function (query, buildingId, floor) {
      var q = String(query || '').replace(/\s/g, '');
      if (/駅|南海|イオン|労力/.test(q)) { showStationRoutes(); return; }
      if (/^(正門|バス停)/.test(q)) { state.gate = 'main'; fit(GATES.main.x, GATES.main.y, 600); }
      else if (/^(西門|大学門前)/.test(q)) { state.gate = 'west'; fit(GATES.west.x, GATES.west.y, 600); }
      else if (/^(北門|ふじと台)/.test(q)) { state.gate = 'north'; fit(GATES.north.x, GATES.north.y, 600); }
      var b = buildingId ? byId(buildingId) : null;
      if (b) { selectBuilding(b, query, floor == null || floor < 0 ? null : floor, true); return; }
      if (state.selected) send('onBuildingSelected', selectedJson());
    },
    setUserLocation: function (lat, lon, center, refreshRoutes) {
      var p = toXY(lat, lon);
      state.user = p;
      // "On campus" is within 450 m of the campus centre; the distance is reported to the main gate.
      state.userOnCampus = dist(p, [0, -40]) <= 450;
      var toCampus = state.userOnCampus ? 0 : Math.round(dist(p, [GATES.main.x, GATES.main.y]));
      if (center) fit(p[0], p[1], 700); else draw();
      send('onGpsUpdated', JSON.stringify({ onCampus: state.userOnCampus, distanceToCampusMeters: toCampus, originName: origin().name }));
      if (refreshRoutes && state.stationRoutes) { buildStationRoutes(); draw(); send('onStationRoutesUpdated', stationJson()); }
      else if (state.selected) send('onBuildingSelected', selectedJson());
    },
    setBuses: function (json) {
      try { state.buses = typeof json === 'string' ? JSON.parse(json) : (json || []); } catch (e) { state.buses = []; }
      var picked = state.buses.filter(function (b) { return b.expanded; })[0];
      if (picked) { var p = toXY(picked.lat, picked.lon); fit(p[0], p[1], 1200); } else draw();
    },
    selectStationRoute: function (index) {
      if (!state.stationRoutes) return;
      state.stationIndex = index;
      state.stationRoutes.selectedIndex = Math.max(0, Math.min(index, state.stationRoutes.routes.length - 1));
      draw();
      send('onStationRoutesUpdated', stationJson());
    },
    clearSelection: function () {
      state.selected = null;
      state.stationRoutes = null;
      draw();
      send('onBuildingSelected', 'null');
    }
  };

  // Drag to pan; the buttons zoom.
  var drag = null;
  svg.addEventListener('pointerdown', function (e) { drag = { x: e.clientX, y: e.clientY, cx: view.cx, cy: view.cy, moved: false }; });
  svg.addEventListener('pointermove', function (e) {
    if (!drag) return;
    var rect = svg.getBoundingClientRect();
    var scale = view.w / Math.max(1, rect.width);
    var dx = e.clientX - drag.x, dy = e.clientY - drag.y;
    if (Math.abs(dx) + Math.abs(dy) > 4) drag.moved = true;
    if (drag.moved) { view.cx = drag.cx - dx * scale; view.cy = drag.cy - dy * scale; draw(); }
  });
  window.addEventListener('pointerup', function () { drag = null; });
  document.getElementById('zin').addEventListener('click', function () { view.w = Math.max(150, view.w / 1.5); draw(); });
  document.getElementById('zout').addEventListener('click', function () { view.w = Math.min(4000, view.w * 1.5); draw(); });
  window.addEventListener('resize', draw);

  draw();
  send('onMapReady');
})();
