'use strict';
// The bundled offline app: a project estimate kept in localStorage under the key that MainActivity
// captures and carries between modes, a PNG export link, and a photo input.
const KEY = 'elsa-calculator-language-preview-project-v1';
const TEXT = {
  fa: ['برآورد پروژه', 'شرح', 'مقدار', 'قیمت واحد', 'مبلغ', 'جمع کل', 'افزودن ردیف', 'خروجی PNG', 'عکس', 'حذف'],
  en: ['Project estimate', 'Description', 'Quantity', 'Unit price', 'Amount', 'Total', 'Add row', 'Export PNG', 'Photo', 'Remove'],
  tr: ['Proje tahmini', 'Açıklama', 'Miktar', 'Birim fiyat', 'Tutar', 'Toplam', 'Satır ekle', 'PNG dışa aktar', 'Fotoğraf', 'Sil'],
  ar: ['تقدير المشروع', 'الوصف', 'الكمية', 'سعر الوحدة', 'المبلغ', 'الإجمالي', 'إضافة صف', 'تصدير PNG', 'صورة', 'حذف']
};
const asked = new URLSearchParams(location.search).get('lang');
const lang = TEXT[asked] ? asked : 'fa';
const text = TEXT[lang];
const $ = id => document.getElementById(id);
document.documentElement.lang = lang;
document.documentElement.dir = lang === 'fa' || lang === 'ar' ? 'rtl' : 'ltr';
['title', 'name', 'qty', 'price', 'amount', 'total-label', 'add', 'export', 'photo-label'].forEach((id, i) => $(id).textContent = text[i]);

let rows = [{ name: '', qty: 1, price: 0 }];
try {
  const saved = JSON.parse(localStorage.getItem(KEY));
  if (saved && Array.isArray(saved.rows)) rows = saved.rows;
} catch (e) { }
const amount = row => (Number(row.qty) || 0) * (Number(row.price) || 0);
const format = value => value.toLocaleString(lang);

function changed() {
  localStorage.setItem(KEY, JSON.stringify({ rows }));
  $('rows').querySelectorAll('output').forEach((cell, i) => cell.value = format(amount(rows[i])));
  const total = rows.reduce((sum, row) => sum + amount(row), 0);
  $('total').value = format(total);
  draw(total);
}
function render() {
  $('rows').replaceChildren(...rows.map((row, index) => {
    const line = document.createElement('tr');
    for (const key of ['name', 'qty', 'price']) {
      const input = document.createElement('input');
      if (key !== 'name') { input.type = 'number'; input.min = '0'; }
      input.value = row[key];
      input.addEventListener('input', () => { row[key] = key === 'name' ? input.value : Number(input.value); changed(); });
      line.insertCell().append(input);
    }
    line.insertCell().append(document.createElement('output'));
    const remove = document.createElement('button');
    remove.textContent = text[9];
    remove.addEventListener('click', () => { rows.splice(index, 1); render(); });
    line.insertCell().append(remove);
    return line;
  }));
  changed();
}
// The estimate drawn as a PNG; the link's blob: URL is renewed on every change.
function draw(total) {
  const canvas = document.createElement('canvas');
  canvas.width = 640; canvas.height = 100 + 30 * rows.length;
  const context = canvas.getContext('2d');
  context.fillStyle = '#ffffff'; context.fillRect(0, 0, canvas.width, canvas.height);
  context.fillStyle = '#211a1e'; context.direction = document.documentElement.dir;
  const x = context.direction === 'rtl' ? canvas.width - 24 : 24;
  context.font = 'bold 22px sans-serif'; context.fillText(text[0], x, 36);
  context.font = '16px sans-serif';
  rows.forEach((row, i) => context.fillText(`${row.name}   ${format(Number(row.qty) || 0)} × ${format(Number(row.price) || 0)} = ${format(amount(row))}`, x, 70 + 30 * i));
  context.font = 'bold 16px sans-serif'; context.fillText(`${text[5]}: ${format(total)}`, x, 80 + 30 * rows.length);
  canvas.toBlob(blob => {
    const link = $('export');
    if (link.href.startsWith('blob:')) URL.revokeObjectURL(link.href);
    link.href = URL.createObjectURL(blob);
  }, 'image/png');
}
$('add').addEventListener('click', () => { rows.push({ name: '', qty: 1, price: 0 }); render(); });

const photo = $('photo'), input = $('photo-input');
input.addEventListener('change', () => {
  if (photo.src) URL.revokeObjectURL(photo.src);
  photo.hidden = !input.files[0];
  if (input.files[0]) photo.src = URL.createObjectURL(input.files[0]);
});
// Back in the Tile Studio app closes the shown photo first.
window.elsaStudioBack = () => {
  if (photo.hidden) return false;
  photo.hidden = true; input.value = '';
  return true;
};
render();
