# Runs on each map entry: lets the hero move, places the map's NPCs (op 34) and,
# at their events, the bosses (op 28).
set R10 L1
cmp M L1
jne m2
npc 村长 14 15 1
npc 商人 20 20 1
npc 小孩 8 20 1
jmp bosses
m2:
cmp M L2
jne m5
npc 修女 10 12 1
npc 卫兵 15 20 1
jmp bosses
m5:
cmp M L5
jne m10
npc 猎人 20 10 1
jmp bosses
m10:
cmp M L10
jne m11
npc 暗黑武士 13 13 1
jmp bosses
m11:
cmp M L11
jne m13
npc 人马 7 14 1
jmp bosses
m13:
cmp M L13
jne m14
npc 守门人 10 11 1
jmp bosses
m14:
cmp M L14
jne m17
npc 老板娘 20 4 1
jmp bosses
m17:
cmp M L17
jne m19
npc 铁匠 20 3 1
jmp bosses
m19:
cmp M L19
jne m20
npc 猎人 28 5 1
jmp bosses
m20:
cmp M L20
jne m81
npc 鹦鹉 17 26 1
jmp bosses
m81:
cmp M L81
jne m82
npc 老人 7 8 1
jmp bosses
m82:
cmp M L82
jne m83
npc 愚人 7 8 1
jmp bosses
m83:
cmp M L83
jne m84
npc 铁匠 7 8 1
jmp bosses
m84:
cmp M L84
jne m85
npc 精灵 7 8 1
jmp bosses
m85:
cmp M L85
jne m87
npc 守门人 7 8 1
jmp bosses
m87:
cmp M L87
jne bosses
npc 牧师 7 10 1
bosses:
cmp H事件 L25
jne b28
cmp M L88
jne b28
boss 修女 7 6
halt
b28:
cmp H事件 L28
jne b33
cmp M L11
jne b33
set N人马 L2
boss 人马 16 10
halt
b33:
cmp H事件 L33
jne b38
cmp M L10
jne b38
set N暗黑武士 L2
boss 暗黑武士 16 20
halt
b38:
cmp H事件 L38
jne b56
cmp M L14
jne b56
set N老板娘 L9
boss 老板娘 16 10
halt
b56:
cmp H事件 L56
jne end
cmp M L20
jne end
set N鹦鹉 L2
boss 鹦鹉 16 10
end:
halt
