cmp H事件 L1
jne bean
text 修女：玩家，你来得正好。森林里的老鼠偷走了神豆。
choice 修女：你愿意帮我找回神豆吗？|愿意|不愿意
cmp R9 L1
jne refuse
done 修道院
done 见修女
give 神豆
set H事件 L2
set N修女 L1
text 修女：消灭森林里的6只老鼠，就能找回神豆。森林在小镇南边。
close
halt
refuse:
text 修女：等你想好了再来吧。
close
halt
bean:
cmp H事件 L2
jne after
cmp B神豆 L1
jlt notyet
text 修女：太好了，你找回了神豆！这瓶圣水送给你，带着它会自动补满生命。
anim 0 1 0 /magic/6.bin
done 神豆完成
set B神豆 L0
give B圣水
add H金钱,L500
set H金钱 R0
set H事件 L3
set N修女 L2
text 修女：镇上的愚人好像有事找你，他就住在村长北边的屋子里。
close
halt
notyet:
text 修女：森林里的老鼠还在作乱，消灭6只就能找回神豆。
close
halt
after:
cmp H事件 L5
jne yard
text 修女：玩家，你回来了。去魔法之城的路上危险重重。
set H事件 L6
text 修女：镇上的商人消息灵通，先去问问他吧。
set H事件 L7
close
halt
yard:
cmp H事件 L13
jne help
text 修女：后院突然冒出了许多怪物，修道院的人都不敢过去。
set H事件 L14
help:
cmp H事件 L14
jne safe
choice 修女：你能帮我清除后院的怪物吗？|好的|再等等
cmp R9 L1
jne refuse
give 后院
set H事件 L15
text 修女：后院就在修道院北边，小心。
close
halt
safe:
cmp N修女 L3
jne wizards
done 找修女
set N修女 L4
text 修女：后院终于安全了，谢谢你。
set H事件 L16
text 修女：镇上的愚人好像遇到了麻烦，去他家看看吧。
set H事件 L17
close
halt
wizards:
cmp H事件 L48
jne cleared
text 修女：玩家，巫师占据了修道院的后院。
set H事件 L49
text 修女：他们想用后院的祭坛打开黑暗之门。
set H事件 L50
give 清理怪物
set H事件 L51
text 修女：请把后院的怪物全部清理掉。
close
halt
cleared:
cmp H事件 L52
jne blessing
done 清理怪物
text 修女：谢谢你。魔法之城的钥匙在鹦鹉岛上，去森林东边的荒野吧。
set H事件 L53
close
halt
blessing:
text 修女：愿神保佑你。
close
halt
