cmp H事件 L53
jne plain
text 猎人：荒野的尽头就是鹦鹉岛。
set H事件 L54
text 猎人：岛上的鹦鹉守着魔法之城的大门。
set H事件 L55
text 猎人：它就在东边等你，小心。
set H事件 L56
close
halt
plain:
text 猎人：森林里的老鼠越来越多了，小心点。
close
halt
