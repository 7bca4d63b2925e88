// Sample data in the API's shapes, for the page's demo mode (?mock=1).
window.CTC_LOGISTICS_MOCK = {
  networks: {
    v: 1, gameTime: 1200, pending: false, networks: [{
      id: '0123456789ab', name: 'Usine', owner: 'Steve', dim: 'minecraft:overworld', center: [0, 64, 0],
      bbox: [-8, 60, -8, 8, 70, 8], links: { total: 2, loaded: 2 },
      counts: { link: 2, packager: 1, gaugeBlocks: 1, gauges: 1, ticker: 0, requester: 0, tableCloth: 0,
        frogport: 1, postbox: 0, chain: 1 },
      costUs: 12, severity: 2, issues: [{ rule: 'packagerSaturated', sev: 2, n: 1 }], stations: 0,
      diagnostic: 'Packager saturé', detailed: true
    }]
  },
  nets: {
    '0123456789ab': {
      id: '0123456789ab', v: 5, full: true, pending: false, gameTime: 1200, dims: ['minecraft:overworld'],
      nodes: [
        { k: 'n1', rev: 5, t: 'packager', pos: [0, 0, 64, 0], icon: 'create:packager', label: 'Packager',
          cost: { div: 1 }, st: { queue: 12, threshold: 10, address: 'Usine' } },
        { k: 'n2', rev: 5, t: 'frogport', pos: [0, 4, 64, 0], icon: 'create:package_frogport', label: 'Frogport',
          cost: { div: 1 }, st: {} }
      ],
      groups: [],
      edges: [{ rev: 5, a: 'n1', b: 'n2', k: 'chain' }],
      issues: [{ id: 'i1', rev: 5, rule: 'packagerSaturated', sev: 2, nodes: ['n1'], since: 5,
        hint: 'La file du packager dépasse 10 paquets.' }],
      diagnostic: [{ id: 'd1', kind: 'rule', sev: 2, title: 'Packager saturé',
        text: 'Le packager ne vide pas sa file assez vite.' }],
      removed: []
    }
  }
};
