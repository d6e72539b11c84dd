# Tutorial (state 23). Hero reloads this script every frame once 天上的声音 is at 2
# with 50 kills, so it first stops the hero (R10 = 0).
set R10 L0
cmp N天上的声音 L0
jeq intro
cmp N天上的声音 L1
jeq fight
text 天上的声音：你已经通过了试炼，去小镇开始真正的冒险吧！
set N天上的声音 L3
map 1 6 14 14 18 0
halt
intro:
text 天上的声音：玩家，欢迎来到试炼之地。先来熟悉一下魔法吧。
set N天上的声音 L1
set R10 L1
close
halt
fight:
text 天上的声音：很好！现在消灭50个怪物来证明你的实力。
set N天上的声音 L2
set R10 L1
close
halt
