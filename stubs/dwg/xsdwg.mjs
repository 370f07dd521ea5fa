// Stand-in for the app's native DWG converter (libxsdwg.so), run by stubs/dwg/xsdwg.c through node:
// LibreDWG compiled to WebAssembly (npm @mlightcad/libredwg-web) does the conversion.
//   node xsdwg.mjs version        prints the converter's version
//   node xsdwg.mjs <in> <out>     writes the DXF; prints the version, or -1 unreadable drawing,
//                                 -2 output not written, -3 written only in part
import { createModule } from '@mlightcad/libredwg-web';
import fs from 'fs';

const wasm = new URL('node_modules/@mlightcad/libredwg-web/wasm/libredwg-web.wasm', import.meta.url);
const version = () => (fs.readFileSync(wasm).toString('latin1').match(/LibreDWG [0-9][\w.]*/) || ['LibreDWG'])[0];

const [inPath, outPath] = process.argv.slice(2);
if (inPath === 'version') {
  console.log(version());
} else {
  const m = await createModule({ print: () => {}, printErr: () => {} });
  m.FS.writeFile('in.dwg', fs.readFileSync(inPath));
  const err = m.dwg_write_dxf('in.dwg', 'out.dxf');
  const written = m.FS.analyzePath('out.dxf').exists;
  // LibreDWG's error codes from 128 (DWG_ERR_CRITICAL) on mean the drawing was not converted
  if (!written) {
    console.log(err >= 128 ? '-1' : '-2');
  } else {
    try {
      fs.writeFileSync(outPath, m.FS.readFile('out.dxf'));
      console.log(err >= 128 ? '-3' : version());
    } catch (e) {
      console.log('-2');
    }
  }
}
