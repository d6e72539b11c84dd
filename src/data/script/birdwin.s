text 鹦鹉：你赢了！你赢了！魔法之城的大门为你打开了！
set N鹦鹉 L3
anim 0 1 0 /magic/boom.bin
close
halt
