// English strings for the public logistics page (French is the default).
window.CTC_LOGISTICS_EN = {
  title: 'Logistics networks', loading: 'Loading…', pending: 'Data being prepared, retrying…',
  none: 'No network.', unknown: 'Unknown network.', busy: 'Server busy, retrying in ',
  error: 'Error: ', back: '← all networks', name: 'name', owner: 'owner', dim: 'dimension',
  severity: 'severity', cost: 'cost (µs/tick)', issues: 'issues', counts: 'blocks', node: 'block',
  pos: 'position', state: 'state', edges: 'links', diagnostic: 'diagnostic', rule: 'rule', hint: 'hint'
};
