cmp H事件 L29
jne spirits
text 人马：我输得心服口服。
give 蜘蛛
set G水灵 L0
set H事件 L30
text 人马：水洞里的水灵越来越多了，帮我消灭10只吧。
close
halt
spirits:
cmp H事件 L30
jne guard
cmp G水灵 L10
jlt notyet
done 蜘蛛完成
text 人马：谢谢你。湖畔的暗黑武士挡住了去峡谷的路。
set H事件 L31
give 暗黑武士
set H事件 L32
text 人马：消灭湖畔的怪物，他自然会现身。
close
halt
notyet:
text 人马：水灵还没有消灭干净。
close
halt
guard:
text 人马：想通过这里，就先打败我。
close
halt
