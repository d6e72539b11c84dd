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
text 修女：愿神保佑你。
close
halt
